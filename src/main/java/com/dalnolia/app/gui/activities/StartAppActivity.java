/*
 * Hosts a start web page in a WebView through a SimonJsBridge and turns the sign-up events that
 * page broadcasts into a stored license key. onCreate builds the bridge with cleared cookies and
 * cache and registers a local broadcast receiver, and onResume checks connectivity and loads the
 * start URL behind a progress dialog. A JSON event stores the key directly; an encrypted text
 * event asking for a QR connect opens a barcode reader. A scanned 16-character code starts a
 * license validation task, and its observer callbacks apply license settings and finish the
 * activity once a key exists. mLoadingDialog is shared by all these paths, and each path dismisses
 * and nulls the previous dialog before replacing it.
 */
package com.dalnolia.app.gui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.RestClient;
import com.dalnolia.app.common.SimonJsBridge;
import com.dalnolia.app.common.SmartCrypto;
import com.dalnolia.app.gui.barcode.BarcodeController;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.tasks.IAsyncTaskObserver;
import com.dalnolia.app.tasks.LicenseValidationAsyncTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class StartAppActivity extends AppCompatActivity implements SimonJsBridge.SimonJsBridgeLoadCallback, IAsyncTaskObserver {

    /**
     * Decrypted text-event payload that asks for the barcode reader to be opened; it is compared
     * ignoring case.
     */
    private static final String SIMON_BRIDGE_EVENT_DATA_QRCONNECT = "Simon.QRCodeConnect";
    /**
     * Only broadcasts whose eventSource equals this, ignoring case, are handled; any other source
     * is logged as a warning and dropped.
     */
    private static final String SIMON_SIGNUP_EVENT_SOURCE = "Simon.Signup";

    /**
     * Delay in milliseconds before the reader opening and the validation task are posted to the UI
     * handler.
     */
    private final int DIALOG_DELAY_MS = 250;

    private WebView mWebView = null;
    private SimonJsBridge mSimonBridge = null;
    /**
     * One progress dialog serves both page loading and license validation.
     */
    private ProgressDialog mLoadingDialog = null;

    public StartAppActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_startapp_activity);

        mWebView = (WebView) findViewById(R.id.webStartApp);

        // The activity is passed as the bridge's load callback, so the onLoadProgress,
        // onLoadFinished, onLoadFailed and onLoadTimeout methods below receive its page events.
        mSimonBridge = new SimonJsBridge(mWebView, this);
        // Session cookies, all cookies and the cache are cleared before any page loads, so the
        // start page begins without earlier web state.
        mSimonBridge.clearSessionCookies();
        mSimonBridge.clearAllCookies();
        mSimonBridge.clearCache();

        // Listens for local broadcasts with the action "SimonJsBridge"; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSimonBridgeReceiver, new IntentFilter("SimonJsBridge"));
    }

    @Override
    protected void onResume(){
        super.onResume();

        // When offline the page is not loaded and a non-cancelable dialog is shown instead. Both
        // buttons finish the activity, but only Close also sets AppContext.goToExit.
        if(!DeviceFeatureManager.isConnected()){

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ma_header_logo_icon96x96)
                    .setTitle(AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogTitle))
                    .setMessage(AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogText))
                    .setPositiveButton(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonRetry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StartAppActivity.this.finish();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonClose), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppContext.goToExit = true;
                            StartAppActivity.this.finish();
                            dialog.dismiss();
                        }
                    })
                    .show();

            return;
        }

        // The bridge is reset with loadEmpty on every resume before the start URL is loaded again.
        mSimonBridge.loadEmpty();

        try {
            // A dialog left from an earlier resume is dismissed first, and any exception from
            // dismissing it is ignored.
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception ex) {
        }

        // Indeterminate and non-cancelable; it stays up until onLoadFinished, onLoadFailed or
        // onLoadTimeout reports on the start URL.
        mLoadingDialog = ProgressDialog.show(
                this,
                AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogTitle),
                AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogText),
                true,
                false);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.closeOptionsMenu();
        mLoadingDialog.setIcon(R.drawable.ma_header_logo_icon96x96);

        mSimonBridge.loadUrl(ConfigFileUtils.getStartAppURL());
    }

    @Override
    protected void onDestroy() {

        try {
            // The WebView is removed from its parent before destroy(). Exceptions are swallowed so
            // that unregistering and super.onDestroy still run.
            if(mWebView != null){
                if(mWebView.getParent() != null && (mWebView.getParent() instanceof ViewGroup)){
                    ((ViewGroup)mWebView.getParent()).removeView(mWebView);
                }
                mWebView.destroy();
            }
        }
        catch (Exception ex){
        }

        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSimonBridgeReceiver);
        }
        catch (Exception ex){
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back press sets the same exit flag as the Close buttons before the default handling.
        AppContext.goToExit = true;
        super.onBackPressed();
    }

    private final BroadcastReceiver mSimonBridgeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Bundle bundle = intent.getExtras();
            if(bundle == null){
                return;
            }

            // eventData defaults to "" when absent, so the code below never sees a missing
            // payload.
            String eventSource = bundle.getString("eventSource");
            String eventData = bundle.getString("eventData", "");

            if(StringUtils.isEmpty(eventSource) || !eventSource.equalsIgnoreCase(SIMON_SIGNUP_EVENT_SOURCE)){
                LogHelper.LogWarn(String.format("SimonBridge unknown event source received by the LicenseLoginActivity. \nEventSource: %s\nEventData: %s", eventSource, eventData));
                return;
            }

            // Payload that parses as a JSON object goes to onJsonDataReceived. Any other text,
            // including "", makes the parse throw, leaves json null and goes to
            // onStringDataReceived.
            JSONObject json = null;
            try{
                if(eventData != null) {
                    json = new JSONObject(eventData);
                }
            }
            catch (Exception ex){
            }

            if(json != null){
                onJsonDataReceived(json);
            }
            else{
                onStringDataReceived(eventData);
            }

        }
    };

    private void onJsonDataReceived(JSONObject eventData){

        // optString gives "" for a missing key, so the license key is only replaced when the
        // payload carries a non-empty one.
        String licenseKey = StringUtils.defaultIfEmpty(eventData.optString("LicenseKey"), "");
        if(StringUtils.isNotEmpty(licenseKey)){
            LicenseManager.setLicenseKey(licenseKey);
        }

        // LicenseData is loaded whenever the field is present, even if its value is empty.
        if(eventData.has("LicenseData")){
            String licenseData = eventData.optString("LicenseData");
            LicenseManager.loadLicenseData(licenseData);
        }

        // License-dependent settings are applied first. The activity then closes only if a key is
        // stored, so a payload without a key and with no earlier key leaves it open.
        setLicenseDependencies();

        if(LicenseManager.getHasLicenseKey()){
            finish();
        }
    }

    private void onStringDataReceived(String eventData){
        // Decryption failure is logged and treated as blank data, so nothing further happens.
        String data = null;
        try {
            SmartCrypto sc = new SmartCrypto();
            data = sc.decryptFromBase64(eventData).trim();
        }
        catch (Exception ex){
            LogHelper.LogError("Failed to decode and decrypt SimonBridge event data.", ex);
            data = null;
        }
        if(StringUtils.isBlank(data)){
            return;
        }

        // Only the QR-connect command is acted on; any other decrypted text is ignored.
        // mBarcodeListener decides when the opened reader closes.
        if(SIMON_BRIDGE_EVENT_DATA_QRCONNECT.equalsIgnoreCase(data)){
            AppContext.getUIHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBarcodeController.openReader(getSupportFragmentManager(), mBarcodeListener);
                }
            }, DIALOG_DELAY_MS);
        }
    }

    private final BarcodeController mBarcodeController = new BarcodeController();

    private BarcodeController.BarcodeListener mBarcodeListener = new BarcodeController.BarcodeListener() {
        @Override
        public boolean onScanned(String... result) {
            // The first scanned value exactly 16 characters long becomes the license key, and
            // later values are ignored. For example, results {"12345", "ABCDEFGH12345678"} store
            // the second value, close the reader, post validation and return false.
            boolean returnValue = false;

            if(result != null && result.length > 0){
                for(String barcode : result){
                    if(barcode.length() == 16){
                        LicenseManager.setLicenseKey(barcode);
                        mBarcodeController.closeReader();
                        returnValue = true;
                        AppContext.getUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startLicenseValidationTask();
                            }
                        }, DIALOG_DELAY_MS);
                        break;
                    }
                }
            }

            // keep the reader open until a license key was found
            return !returnValue;
        }
    };

    /**
     * Replaces any open dialog with a validation progress dialog, then runs
     * LicenseValidationAsyncTask with this activity as observer. The outcome arrives in
     * onAsyncTaskFinished or onAsyncTaskFailed.
     */
    private void startLicenseValidationTask(){

        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception ex) {
        }

        mLoadingDialog = ProgressDialog.show(
                StartAppActivity.this,
                AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_DialogTitle),
                AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_DialogText),
                true,
                false);
        mLoadingDialog.setIcon(R.drawable.ma_header_logo_icon96x96);
        mLoadingDialog.show();

        LicenseValidationAsyncTask.execute(StartAppActivity.this);
    }

    /**
     * Reloads license data into AppContext and copies its customer language and culture info into
     * shared preferences when that data exists. The asynchronous REST login starts in either case.
     */
    private void setLicenseDependencies(){
        AppContext.reloadLicenseData();
        if(AppContext.getLicenseData() != null){
            AppPreferences.updateSharedPreferences(AppPreferences.KeyNames.AppLanguage.toString(), AppContext.getLicenseData().getCustomerLanguage().toString());
            AppPreferences.updateSharedPreferences(AppPreferences.KeyNames.AppCultureInfo.toString(), AppContext.getLicenseData().getCultureInfo());
        }

        RestClient.loginAsync();
    }

    @Override
    public void onLoadProgress(String url, int progress){
    }

    @Override
    public void onLoadFinished(String url) {

        // Only a finished load of the start URL dismisses the dialog; URLs are compared through
        // cleanUrl and ignoring case.
        if(!cleanUrl(url).equalsIgnoreCase(cleanUrl(ConfigFileUtils.getStartAppURL()))){
            return;
        }

        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception ex) {
        }

    }

    @Override
    public void onLoadFailed(String url, int statusCode, String reason) {

        // Failures of any page other than the start URL are ignored.
        if(!cleanUrl(url).equalsIgnoreCase(cleanUrl(ConfigFileUtils.getStartAppURL()))){
            return;
        }

        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception ex) {
        }

        // The WebView is reset before the failure dialog. Both buttons finish the activity, and
        // only Close also sets AppContext.goToExit.
        mSimonBridge.loadEmpty();

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(R.drawable.ma_header_logo_icon96x96)
                .setTitle(AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogTitle))
                .setMessage(
                        AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_FailedText) +
                        AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_RetryText))
                .setNegativeButton(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonClose), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppContext.goToExit = true;
                        StartAppActivity.this.finish();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonRetry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartAppActivity.this.finish();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onLoadTimeout(String url) {

        // The dialog is dismissed here and again in onLoadFailed, which is harmless because it is
        // nulled. onLoadFailed still applies its URL check, so a timeout on another URL only
        // closes the dialog.
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception ex) {
        }

        onLoadFailed(url, 0, null);
    }

    @Override
    public void onAsyncTaskProgress(String s, String s1) {
        // not used
    }

    @Override
    public void onAsyncTaskFinished(String s, Object... objects) {

        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        setLicenseDependencies();

        // The activity closes only if validation left a stored license key; otherwise the user
        // stays on the start page.
        if(LicenseManager.getHasLicenseKey()){
            finish();
        }

    }

    @Override
    public void onAsyncTaskFailed(String taskId, String resultCode) {

        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        // A final copy, so the anonymous listener can read the result code.
        final String message = resultCode;

        DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
            @Override
            public void onDialogViewCreated(DialogFragment dialogFragment) {
                DialogAlertFragment dialog = (DialogAlertFragment)dialogFragment;
                dialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_DialogTitle));
                // A blank result code falls back to the generic invalid-license text.
                dialog.getDialogMessage().setText(StringUtils.isBlank(message) ? AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_InvalidLicense) : message);
                dialog.getDialogNegativeButton().setVisibility(View.GONE);
                dialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonClose));
            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle userData) {
                return true;
            }
        }).show(getSupportFragmentManager(), DialogAlertFragment.class.getName());

    }

    @Override
    public void onAsyncTaskBackgroundPostProcessing(String s, Object... objects) {
        // not used
    }


    /**
     * Trims whitespace, then strips trailing slashes. For example, " host/app// " becomes
     * "host/app", so it matches "host/app".
     */
    private String cleanUrl(String url){
        return StringUtils.stripEnd(url.trim(), "/");
    }
}
