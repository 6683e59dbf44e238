/*
 * Drives app startup from an entry activity through a chain of steps: runtime permissions, a
 * license check, a startup task and an optional data cleanup. After these it registers
 * SimonActivityLauncher and hands off to the STARTUP screen. Each step calls the next one
 * directly, except the async tasks, which report back through the IAsyncTaskObserver callbacks
 * keyed by sender name. Progress is kept in CacheStore flags that outlive this activity instance,
 * so each onResume chooses between continuing startup, opening MainActivity or shutting down. A
 * single mProgressDialog field is shared by the steps and dismissed when a task reports.
 */
package com.dalnolia.app.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DataCleanupOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.gui.activities.DataCleanupActivity;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.activities.StartAppActivity;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.IAsyncTaskObserver;
import com.dalnolia.app.tasks.LicenseValidationAsyncTask;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.app.tasks.MAStartUpAsyncTask;
import com.dalnolia.simon.gui.BackgroundLogger;
import com.dalnolia.simon.gui.MAExitActivity;
import com.dalnolia.simon.ws.WsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SimonStartUpActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        IAsyncTaskObserver {

    /**
     * Both keys are built from the class name, so every instance of this activity reads and writes
     * the same CacheStore entries.
     */
    private final String APP_STARTUP_COMPLETED_CACHE_KEY = SimonStartUpActivity.class.getName() + "Startup";
    private final String APP_STARTUP_EXIT_ON_RESUME_CACHE_KEY = SimonStartUpActivity.class.getName() + "Exit";
    /**
     * Ties requestPermissions to the matching case in onRequestPermissionsResult; other request
     * codes are ignored there.
     */
    private static final int PERMISSIONS_REQUEST = 3;

    /**
     * Guards permissionGrantedResumeStartup against running twice; onPause clears it so a later
     * onResume can start over.
     */
    private Boolean mResumeStartupRunning = false;
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Runs only when an earlier run is still marked as running, has not finished exiting and
        // is not already exiting. In that case the old session is closed with a synchronous exit
        // task, the package's launch intent is restarted and this instance finishes.
        if (AppContext.getSimonIsRunning()) {
            if (!AppContext.getSimonExitCompleted()) {
                //Simon is running
                if (!AppContext.goToExit) {
                    try {
                        // Failures to reload license data are ignored, so the exit still runs.
                        AppContext.reloadLicenseData();
                    } catch (Exception e) {
                    }
                    try {
                        // Run on this thread with false, unlike simonShutdown, which starts the
                        // same task on a new thread with true.
                        MAExitActivity.MAExitTask exitTask = new MAExitActivity.MAExitTask(false);
                        exitTask.run();
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both flags default to false when absent from the cache.
        final Boolean startupCompleted = CacheStore.get(APP_STARTUP_COMPLETED_CACHE_KEY, false);
        final Boolean exitOnResume = CacheStore.get(APP_STARTUP_EXIT_ON_RESUME_CACHE_KEY, false);

        // The order of checks matters. Example: after launchSimon sets the completed flag and a
        // user is logged in, the exit flag is set and MainActivity opens. When the user comes back
        // here, the next onResume sees the exit flag and shuts down with logoff. With no logged-in
        // user, it shuts down without logoff.
        if ((AppContext.goToExit) || (exitOnResume)) {
            simonShutdown(true);
        } else if (!startupCompleted) {
            resumeStartup();
        } else if (AppPreferences.getLoggedInUserId() > 0) {
            CacheStore.set(APP_STARTUP_EXIT_ON_RESUME_CACHE_KEY, true);
            startActivity(new Intent().setClass(this, MainActivity.class));
        } else
            simonShutdown(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Lets the next onResume run the startup chain again if it was interrupted.
        this.mResumeStartupRunning = false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Shows a non-cancelable indeterminate progress dialog and optionally queues a Logoff message.
     * It then runs the exit task on a new thread, off the calling thread.
     */
    private void simonShutdown(boolean needLogOff) {

        mProgressDialog = ProgressDialog.show(
                SimonStartUpActivity.this,
                AppPreferences.getTranslation(R.string.App_ShutDown_Title),
                AppPreferences.getTranslation(R.string.App_ShutDown_Message), true, false);
        mProgressDialog.setIcon(R.drawable.ma_header_logo_icon96x96);
        mProgressDialog.show();

        if ((needLogOff)) {
            try {
                // The same Date is used as the message's departure time and as the stored row's
                // timestamp.
                final Date departureTime = new Date();
                final String compedXmlMessage = MASendDAO.composePlanningResultInformationXMLMessage(
                        DateOp.toXmlString(departureTime), "Logoff", 0L, 0L, 0L, "");

                // The row is stored, then sending is triggered. A failure in either is logged and
                // shutdown still proceeds.
                MaSendOp.insertMASendRow(compedXmlMessage, departureTime);

                MASendAsyncTask.startMASendAsyncTask(false);
            } catch (Exception ex) {
                LogHelper.LogInfo("Logoff message could not be stored or sent: " + ex);
                ex.printStackTrace();
            }
        }

        new Thread(new MAExitActivity.MAExitTask(true)).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty permissions array means the request interaction was interrupted, so nothing is
        // decided and the activity stays as it is.
        if (permissions.length == 0) {
            return;
        }

        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                boolean allGranted = grantResults.length > 0;
                // Starts false for an empty result array, and any single denial keeps it false.
                // For example, results granted, denied, granted give false, and the activity
                // finishes.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    permissionGrantedResumeStartup();

                } else {

                    finish();
                }
                return;
            }
        }
    }

    /**
     * Asks only for the permissions not yet granted; fine location is included only when the
     * device has GPS. This list must match the checks in resumeStartup, otherwise a permission
     * could be found missing there but never requested here.
     */
    private void requestPermissions() {


        List<String> permissions = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (DeviceFeatureManager.isGPSAvailable()
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // A request is made only when something is missing; the answer arrives in
        // onRequestPermissionsResult.
        if (!permissions.isEmpty()) {

            try {
                ActivityCompat.requestPermissions(SimonStartUpActivity.this,
                        permissions.toArray(new String[permissions.size()]),
                        PERMISSIONS_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the same five permissions as requestPermissions. Any missing one leads to a request,
     * and the chain then continues only from the permission callback once all are granted.
     */
    private void resumeStartup() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (DeviceFeatureManager.isGPSAvailable() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions();
        } else {
            permissionGrantedResumeStartup();
        }
    }


    // Called if permission is granted.
    private void permissionGrantedResumeStartup() {
        if (!mResumeStartupRunning) {
            mResumeStartupRunning = true;

            // Marks the session as running before any further step, so onCreate of a later launch
            // can detect a run that did not exit.
            AppContext.setSimonIsRunning(true);
            AppContext.setSimonExitCompleted(false);

            // logoff current user
            AppPreferences.setLoggedInUserId(0L);

            LogHelper.LogInfo("MA version: " + AppPreferences.AppVersion());
            LogHelper.LogInfo("MA DeviceId: " + AppPreferences.DeviceId());
            LogHelper.LogInfo("MA Device info: " + AppPreferences.DeviceInfo());

            // Store the current battery level.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            try {
                // level is the raw EXTRA_LEVEL value, 0 when the extra is missing; it is not
                // scaled by EXTRA_SCALE.
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                AppPreferences.updateSharedPreferences(AppPreferences.KeyNames.DeviceBatteryStatus.toString(), level);
            } catch (Exception ex) {
            }

            // There are three outcomes. No key opens StartAppActivity; a valid license continues
            // at once; an invalid or missing one is validated online or, when offline, offers
            // retry or close.
            if (LicenseManager.getHasLicenseKey()) {
                // have license key

                LicenseManager.LicenseData licenseData = AppContext.reloadLicenseData();
                if ((licenseData != null) && (licenseData.getIsValid())) {
                    // Have valid license

                    if (DeviceFeatureManager.isConnected()) {

                        // Called without an observer argument; startup does not wait for it and
                        // continues on the next line.
                        LicenseValidationAsyncTask.execute();
                    }
                    licenseValidResumeStartup();
                } else {
                    // License invalid or not found
                    if (DeviceFeatureManager.isConnected()) {

                        // The dialog stays until onAsyncTaskFinished or onAsyncTaskFailed
                        // dismisses it; the next step is chosen there, not here.
                        mProgressDialog = ProgressDialog.show(
                                SimonStartUpActivity.this,
                                AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_DialogTitle),
                                AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_DialogText), true, false);
                        mProgressDialog.setIcon(R.drawable.ma_header_logo_icon96x96);
                        mProgressDialog.show();
                        // Validate license key
                        LicenseValidationAsyncTask.execute(this);
                    } else {
                        // The dialog is not cancelable, so the user must choose either retry,
                        // which runs the whole permission and license check again, or close, which
                        // finishes the activity.
                        new AlertDialog.Builder(SimonStartUpActivity.this)
                                .setCancelable(false)
                                .setIcon(R.drawable.ma_header_logo_icon96x96)
                                .setTitle(AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_DialogTitle))
                                .setMessage(AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_DialogText))
                                .setPositiveButton(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonRetry), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // No onPause comes between: let the retry through.
                                        mResumeStartupRunning = false;
                                        resumeStartup();
                                    }
                                })
                                .setNegativeButton(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonClose), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        finish();
                                    }

                                })
                                .show();
                    }
                }
            } else {
                // no license key
                startActivity(new Intent(this, StartAppActivity.class));
            }
        }
    }

    // Start the startup task once the license is valid
    private void licenseValidResumeStartup() {
        // Shown before the task starts so its progress messages have a dialog to update; it is
        // dismissed in the observer callbacks.
        mProgressDialog = ProgressDialog.show(SimonStartUpActivity.this, AppPreferences.getTranslation(R.string.App_Startup_DialogTitle), AppPreferences.getTranslation(R.string.App_Startup_MAStartup_DialogText), true, false);
        mProgressDialog.setIcon(R.drawable.ma_header_logo_icon96x96);
        mProgressDialog.show();

        LicenseManager.LicenseData licenseData = AppContext.getLicenseData();
        // The license culture is stored in preferences before the startup task runs, and only when
        // it is non-blank.
        if ((licenseData != null) && (licenseData.getIsValid()) && (StringUtils.isNotBlank(licenseData.getCultureInfo()))) {
            AppPreferences.updateSharedPreferences(AppPreferences.KeyNames.AppCultureInfo.toString(), AppContext.getLicenseData().getCultureInfo());
        }
        final MAStartUpAsyncTask mAStartUpAsyncTask = MAStartUpAsyncTask.execute(this);

        // Only a null task together with a missing database structure finishes the activity here.
        if ((mAStartUpAsyncTask == null) && (!MAStartUpAsyncTask.isDatabaseStructureCreated())) {
            finish();
        }
    }

    /**
     * Reached after the startup task finishes. When cleanup is needed, the completed flag is not
     * set, so on returning here onResume runs the startup chain again.
     */
    private void databaseValidResumeStartup() {
        if (DataCleanupOp.needsCleanup())
            startActivity(new Intent(this, DataCleanupActivity.class));
        else
            launchSimon();
    }


    private void launchSimon() {
        LogHelper.LogDebug("Initialize background logger.");
        // Init the Background Logger
        BackgroundLogger.initBackgroundLogger();

        WsService.startService();


        // An already registered launcher is kept; SimonActivityLauncher is installed only when
        // none is present.
        if (ActivityLauncher.getLauncher() == null) {
            ActivityLauncher.setLauncher(new SimonActivityLauncher());
        }

        // Set before STARTUP is dispatched, so when the user returns here, onResume skips startup
        // and checks the logged-in user instead.
        CacheStore.set(APP_STARTUP_COMPLETED_CACHE_KEY, true);
        ActivityLauncher.getLauncher().LaunchActivity(this, IActivityLauncher.LaunchActivity.STARTUP);
    }


    @Override
    public void onAsyncTaskProgress(String sender, String message) {
        // Only a dialog that is showing gets updated; progress from a task while no dialog is up
        // is dropped.
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.setMessage(message);
        }
    }

    @Override
    public void onAsyncTaskFailed(String sender, String message) {
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }
        // The sender name picks the step; any other sender only dismisses the dialog.
        if (sender.equalsIgnoreCase(LicenseValidationAsyncTask.OBSERVER_SENDER_NAME)) {
            final LicenseManager.LicenseData licenseData = AppContext.getLicenseData();
            // A failed online check is ignored when the cached license is still valid; only a
            // missing or invalid license finishes the activity.
            if ((licenseData == null) || (licenseData.getIsValid() == false)) {
                finish();
            }
        } else if (sender.equalsIgnoreCase(MAStartUpAsyncTask.OBSERVER_SENDER_NAME)) {

            // The task's failure message is shown as is, and closing the dialog is the only way
            // out, which ends the activity.
            new AlertDialog.Builder(SimonStartUpActivity.this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ma_header_logo_icon96x96)
                    .setTitle(AppPreferences.getTranslation(R.string.App_Startup_MAStartupFailed_DialogTitle))
                    .setMessage(message)
                    .setNegativeButton(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonClose), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            finish();
                        }

                    })
                    .show();
        }
    }

    @Override
    public void onAsyncTaskFinished(String sender, Object... args) {
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }

        // Whatever the validation found, a finished license task moves on to the startup task, and
        // a finished startup task moves on to the cleanup check.
        if (sender.equalsIgnoreCase(LicenseValidationAsyncTask.OBSERVER_SENDER_NAME)) {
            licenseValidResumeStartup();

        } else if (sender.equalsIgnoreCase(MAStartUpAsyncTask.OBSERVER_SENDER_NAME)) {

            databaseValidResumeStartup();
        }
    }

    @Override
    public void onAsyncTaskBackgroundPostProcessing(String sender, Object... args) {

    }
}
