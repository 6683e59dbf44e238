package com.dalnolia.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.LicenseManager.LicenseData;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CountdownWatch;
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.gui.eventHandlers.MAReceiveScreenRefreshIconHandler;
import com.dalnolia.gui.eventHandlers.MASendScreenRefreshIconHandler;
import com.dalnolia.simon.gui.AppExceptionsParameters;
import com.dalnolia.simon.gui.dialogs.DummyActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide static state for the application. The context is set only in onCreate, so anything
 * that calls getContext() earlier gets null.
 */
public class AppContext extends Application {
    public static final int WHAT_REFRESH_LICENSE = 9999;
    public static final int WHAT_INVALID_LICENSE = 9998;

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    public static boolean goToExit;
    public static boolean goToHome;
    public static AppExceptionsParameters appExceptionsParameters = new  AppExceptionsParameters();
    public static String currentActivity = "";
    public static boolean isEndWork=false;
    public static int numberOfUpdatedItemGroupRows =0;
    public static boolean isItemGroupActivityStartedForRefreshHandler = false;
    public static boolean isMASendActivityStartedForRefreshHandler = false;
    public static boolean isMAReceiveActivityStartedForRefreshHandler = false;
    public static boolean isCompleteASurveyActivityStartedForRefreshHandler = false;
    public static boolean isSurveyActivityStartedForRefreshHandler = false;
    public static Date dateOfLastUpdatedMASend=null;
    public static int numberOfUpdatedMASendRows =0;
    public static Date dateOfLastUpdatedMAReceive=null;
    public static int numberOfUpdatedMAReceiveRows =0;
    public static Date dateOfLastUpdatedItemGroup =null;
    public static Date dateOfLastUpdatedPlanning =null;
    public static Date dateOfLastUpdatedUser =null;
    public static int numberOfUpdatedPlanningRows =0;
    public static int numberOfUpdatedUserRows =0;
    public static MAReceiveScreenRefreshIconHandler mareceiveIconRefreshHandler = new MAReceiveScreenRefreshIconHandler();
    public static MASendScreenRefreshIconHandler masendIconRefreshHandler= new MASendScreenRefreshIconHandler();
    public static boolean  noPasswordExit=false;
    public static boolean  inactivityExit=false;
    public static boolean debugMode = false;
    public static boolean performDatabaseCleanup = false;
    public static boolean shutdownCommand = false;
    public static boolean databaseStructureError = false;
    public static boolean licenseDeactivatedExit = false;

    /** Returns the UI thread handler. */
    public static Handler getUIHandler() {
        return AppContext.uiHandler;
    }

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread. The license check
     * is moved to its own thread to keep network or disk work off the UI thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_REFRESH_LICENSE) {
                try {
                    Thread licenseKeyThread = new Thread(new LicenseKeyRefreshTask());
                    licenseKeyThread.start();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            else if (msg.what == WHAT_INVALID_LICENSE) {
                try {
                    Toast.makeText(AppContext.getContext(), AppPreferences.getTranslation("Invalid license key detected. Simon will exit."), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent().setClass(AppContext.getContext(), DummyActivity.class);
                    // NEW_TASK is required because the start comes from the application context,
                    // not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getContext().startActivity(intent);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * A valid license only refreshes the cached data. An invalid one sets goToExit and posts
     * WHAT_INVALID_LICENSE, because the Toast and the activity start must run on the main looper.
     */
    private static class LicenseKeyRefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread.currentThread().setName( "LicenseRefresh" + Long.toString(Thread.currentThread().getId()));
            }
            catch (Exception logex) { }
            try {
                LicenseData currentLicenseData1 = LicenseManager.getLicenseData();
                if (currentLicenseData1.getIsValid()){
                    reloadLicenseData();
                    return;
                }

                // Set before the context check, so the exit flag is raised even when no message
                // can be shown.
                goToExit = true;

                Context appContext = AppContext.getContext();
                if(appContext == null) {
                    return;
                }

                try {
                    AppContext.getUIHandler().sendEmptyMessage(WHAT_INVALID_LICENSE);
                }
                catch (Exception uiex) { }
            }  catch(Exception ex) {
                LogHelper.LogError("License validation error.", ex);
            }
        }
    }

    private static LicenseData mLicenseData = null;
    /** Returns activation data related to current license of the application. */
    public synchronized static LicenseData getLicenseData () {
        if(mLicenseData == null) {
            mLicenseData = LicenseManager.getCachedLicenseData();
        }

        return mLicenseData;
    }

    /** Reloads activation data related to current license of the application. */
    public synchronized static LicenseData reloadLicenseData() {
        mLicenseData = LicenseManager.getCachedLicenseData();
        return mLicenseData;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        goToExit = false;
        goToHome = false;

        // Must come before getSimonIsRunning, which reads preferences through getContext(). Before
        // this line every static getter that needs the context fails.
        this.context = getApplicationContext();

        // set the global exception handler
        Thread.setDefaultUncaughtExceptionHandler(mThreadGlobalErrorHandler);

        CacheStore.init();

        // A previous session counts as unclean only when the running flag is still true and the
        // exit-completed flag is false. The defaults (running false, completed true) mean a fresh
        // install never triggers the forced exit. A failed preference read leaves both getters
        // returning false, which also avoids the forced exit.
        if (getSimonIsRunning()){
            if (!getSimonExitCompleted()) {
                goToExit = true;
            }
        }

        // Screen on/off broadcasts are delivered only to receivers registered at runtime, not ones
        // declared in the manifest. The field is set at construction, so this check always passes.
        if (mScreenReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenReceiver, filter);
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The logging and the memory dump are wrapped so that a failure in them cannot skip the
     * main-thread check. Exceptions on other threads are only logged and that thread ends. An
     * exception on the UI thread ends the process with exit code 2.
     */
    private final Thread.UncaughtExceptionHandler mThreadGlobalErrorHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread th, Throwable t) {
            try {
                LogHelper.LogError("Uncaught exception in thread: " + th.getName() + " class: " + th.getClass().getName(), t);

                dumpMemoryInfo();
            }
            catch (Exception ignored)
            { }
            if (th.getId() == Looper.getMainLooper().getThread().getId()) {
                // kill the process if the exception was thrown on the UI thread
                LogHelper.LogError("Exiting Simon because of uncaught exception in UI thread.");
                System.exit(2);
            }
        }
    };

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogHelper.LogDebug("Simon app detected screen OFF mode.");
                executeBackgroundCleanup();
            }
            else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LogHelper.LogDebug("Simon app detected screen ON mode.");
            }
        }
    };

    @Override
    public void onTrimMemory(int level) {
        // Reacts only to the level sent when the UI has just become hidden, not to the deeper
        // background levels.
        if ((level >= Application.TRIM_MEMORY_UI_HIDDEN) && (level < Application.TRIM_MEMORY_BACKGROUND)) {
            LogHelper.LogDebug("Simon app entered background mode.");
            executeBackgroundCleanup();
        }

        super.onTrimMemory(level);
    }

    private static PowerManager.WakeLock mExitLock = null;
    private static PowerManager.WakeLock mExitCleanupLock = null;

    /**
     * Turns the screen on and keeps it on for up to 180000 ms (3 minutes) during exit. The lock is
     * not reference counted, so a single release frees it. A lock that is no longer held (timed
     * out or released) is dropped and recreated. A call while the lock is held does not extend the
     * timeout.
     */
    public static void exitWakeUp(){
        if((mExitLock != null) && (!mExitLock.isHeld())) {
            mExitLock = null;
        }

        int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.FULL_WAKE_LOCK;

        try {
            if (mExitLock == null) {
                // FULL_WAKE_LOCK is supported and it forces wake up.
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                mExitLock = pm.newWakeLock(flags, "com.dalnolia.app.AppContext.EXIT");
                mExitLock.setReferenceCounted(false);
            }
        }
        catch (Exception ignored)  {}
        finally  {
            if ((mExitLock != null) && (!mExitLock.isHeld())) {
                mExitLock.acquire(180000);
            }
        }
    }

    /**
     * The two preference flags are written first so the next onCreate sees a clean exit even
     * though the process is killed shortly after. The flags are committed synchronously, so they
     * are on disk before the kill thread starts.
     */
    public static void exitCleanup(){
        AppContext.setSimonIsRunning(false);
        AppContext.setSimonExitCompleted(true);

        if((mExitCleanupLock != null) && (!mExitCleanupLock.isHeld())) {
            mExitCleanupLock = null;
        }

        int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.FULL_WAKE_LOCK;

        try {
            if (mExitCleanupLock == null) {
                // FULL_WAKE_LOCK is supported and it forces wake up.
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

                mExitCleanupLock = pm.newWakeLock(flags, "com.dalnolia.app.AppContext.ExitCleanupLock");
                mExitCleanupLock.setReferenceCounted(false);
            }
        }
        catch (Exception ignored)  {}
        finally  {
            // The exit lock is released only after the cleanup lock has been acquired, so the
            // screen stays awake without a gap. If the cleanup lock was already held, the exit
            // lock is left to its own 180000 ms timeout.
            if (mExitCleanupLock != null) {
                if (!mExitCleanupLock.isHeld()) {
                    mExitCleanupLock.acquire(5000);
                    if((mExitLock != null) && (mExitLock.isHeld())) {
                        mExitLock.release();
                    }
                }
            }
        }

        // kill the process after a short delay
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The kill runs on a separate thread after 1000 ms, so exitCleanup returns to
                    // its caller instead of ending the process mid-call.
                    Thread.sleep(1000);
                } catch (Exception ex) {

                }

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).start();
    }

    public static boolean getSimonIsRunning(){
        boolean result = false;
        try {
            result = AppPreferences.sharedPreferences().getBoolean("com.dalnolia.app.AppContext.SimonIsRunning", false);
        } catch (Exception ignored) { }
        return result;
    }

    public static void setSimonIsRunning(boolean value){
        try {
            AppPreferences.updateSharedPreferences("com.dalnolia.app.AppContext.SimonIsRunning", value);
        } catch (Exception ignored) { }
    }

    /**
     * A missing key reads as true (clean exit). A read failure returns false.
     */
    public static boolean getSimonExitCompleted(){
        boolean result = false;
        try {
            result = AppPreferences.sharedPreferences().getBoolean("com.dalnolia.app.AppContext.SimonExitCompleted", true);
        } catch (Exception ignored) { }
        return result;
    }

    public static void setSimonExitCompleted(boolean value){
        try {
            AppPreferences.updateSharedPreferences("com.dalnolia.app.AppContext.SimonExitCompleted", value);
        } catch (Exception ignored) { }
    }

    private void dumpMemoryInfo()
    {
        // log information about the runtime memory limit
        // log information about service and device memory status
        try {
            Runtime info = Runtime.getRuntime();
            LogHelper.LogWarn(
                    "Runtime memory information in bytes:\n" +
                            "Maximum memory limit: " + info.maxMemory() + "\n" +
                            "Allocated memory: " + info.totalMemory()+ "\n" +
                            "Free memory: " + info.freeMemory());
        }
        catch (Exception ignored) {}

        try {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo amInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(amInfo);
                LogHelper.LogWarn(
                        "Activity Manager memory information: \n" +
                                "Available Memory: " + amInfo.availMem + "\n" +
                                "Is low memory: " + amInfo.lowMemory + "\n" +
                                "Low memory treshold: " + amInfo.threshold);

                Debug.MemoryInfo[] processMemoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                if((processMemoryInfoArray != null) && (processMemoryInfoArray.length > 0)) {
                    Debug.MemoryInfo debugInfo =  processMemoryInfoArray[0];
                    if(debugInfo != null) {
                        LogHelper.LogWarn(
                                "Debug memory information (in kB) for simon process:\n" +
                                        "Total private dirty: " + debugInfo.getTotalPrivateDirty() + "\n" +
                                        "Total pss: " + debugInfo.getTotalPss()+ "\n" +
                                        "Total shared dirty: " + debugInfo.getTotalSharedDirty());
                    }
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Held only in memory, so it resets to 0 on every process start. The first qualifying trigger
     * in a process always runs the cleanup.
     */
    private static long mLastCleanupDateMilliseconds = 0;

    /**
     * Runs on the main thread, called from onTrimMemory and the screen-off receiver, so the
     * database work goes to its own thread. The partial wake lock keeps the CPU running for at
     * most 35000 ms. It is released when the cleanup finishes or when the hour has not passed.
     * When license data is null or invalid, or CleanUpDatabase throws, only the timeout frees it.
     */
    private void executeBackgroundCleanup()
    {
        try {
            int flags = PowerManager.PARTIAL_WAKE_LOCK;
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock cleanupLock = pm.newWakeLock(flags, "com.dalnolia.app.AppContext.BackgroundCleanup");

            // timeout in case the cleanup does not complete
            cleanupLock.acquire(35000);

            System.out.println("Simon execute background cleanup.");

            LicenseData licenseData = getLicenseData();
            if ((licenseData != null) && (licenseData.getIsValid())) {
                // Math.abs keeps a backwards clock change from blocking cleanup forever. Example:
                // last run at 10:00, now 10:59 gives 3540 s, which is skipped; at 11:00 it gives
                // 3600 s, which runs.
                long milliseconds = Math.abs(System.currentTimeMillis() - mLastCleanupDateMilliseconds) ;

                if ((milliseconds > 0) && (TimeUnit.MILLISECONDS.toSeconds(milliseconds) >= 3600 )) {
                    // perform cleanup if more than 1 hour since previous cleanup
                    mLastCleanupDateMilliseconds = System.currentTimeMillis();
                    new Thread(new Runnable() {
                        public void run() {
                            try
                            {
                                CountdownWatch watch = new CountdownWatch("BACKGROUND CLEANUP", 30);
                                DatabaseUtils.CleanUpDatabase(watch);

                                if((cleanupLock != null) && cleanupLock.isHeld()) {
                                    cleanupLock.release();
                                }
                            } catch (Exception ignored) {}
                        }
                    }).start();
                }
                else {
                    if((cleanupLock != null) && cleanupLock.isHeld()) {
                        cleanupLock.release();
                    }
                }
            }
        }
        catch (Exception ex) {
            LogHelper.LogError("AppContext.executeBackgroundCleanup exception.", ex);
        }
    }
}
