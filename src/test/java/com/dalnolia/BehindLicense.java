package com.dalnolia;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.tasks.IAsyncTaskObserver;
import com.dalnolia.app.tasks.MAStartUpAsyncTask;

import com.dalnolia.simon.ws.WsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.backoffice.BackOffice;

import static org.robolectric.Shadows.shadowOf;

/**
 * For tests and tries that begin behind the license check: the stand-in back office on loopback,
 * the config file naming it, and license data that the try itself stores.
 */
public final class BehindLicense {
    private BehindLicense() { }

    /** What the start-up task told its observer: sender:progress|failed|completed:message. */
    public static final List<String> events = new ArrayList<>();

    /** Starts the stand-in, points the app at it and stores license data naming it. */
    public static BackOffice begin() throws Exception {
        forgetEarlierTests();
        freshDatabase();
        BackOffice bo = BackOffice.start(0);
        oneExternalStorage();
        bo.writeConfigFile(Environment.getExternalStorageDirectory());
        CacheStore.remove("ConfigFileUtils.configLoaded");
        SharedPreferences.Editor edit = AppPreferences.sharedPreferences().edit();
        for (Map.Entry<String, String> e : bo.getLicensePreferences().entrySet()) {
            edit.putString(e.getKey(), e.getValue());
        }
        edit.commit();
        AppContext.reloadLicenseData();
        return bo;
    }

    /**
     * As on a device, one external storage holds the app's public folders (Robolectric gives two),
     * and FileProvider forgets the roots it cached in an earlier test.
     */
    public static void oneExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Simon").getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The app's statics outlive a test in this JVM: drop earlier screens' data listeners, exit flags and launches. */
    public static void forgetEarlierTests() throws Exception {
        Field listeners = WsService.class.getDeclaredField("mDataListenerMap");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(null)).clear();
        // a new process: no receivers of earlier screens, no notification baseline
        forget(LocalBroadcastManager.class, "mInstance");
        forget(com.dalnolia.app.services.NotificationHandler.class, "prevPlanningDataVector");
        forget(com.dalnolia.gui.services.NotificationHandler.class, "prevPlanningDataVector");
        AppContext.goToExit = AppContext.goToHome = AppContext.licenseDeactivatedExit = AppContext.inactivityExit = false;
        AppContext.shutdownCommand = AppContext.noPasswordExit = AppContext.performDatabaseCleanup = AppContext.databaseStructureError = false;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    private static void forget(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The app keeps one static connection: each test starts on its own new database. */
    public static void freshDatabase() throws Exception {
        for (String name : new String[] { "database", "dbHelper" }) forget(SQLiteDatabaseAdapter.class, name);
    }

    /** Runs the start-up task (database created from the back office's structure, rows synced). */
    public static void startUp() throws Exception {
        events.clear();
        MAStartUpAsyncTask task = MAStartUpAsyncTask.execute(new IAsyncTaskObserver() {
            public void onAsyncTaskProgress(String sender, String message) { events.add(sender + ":progress:" + message); }
            public void onAsyncTaskFailed(String sender, String message) { events.add(sender + ":failed:" + message); }
            public void onAsyncTaskFinished(String sender, Object... args) { events.add(sender + ":finished"); }
            public void onAsyncTaskBackgroundPostProcessing(String sender, Object... args) { }
        });
        long end = System.currentTimeMillis() + 60000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            AppStart.settle(100);
        }
        AppStart.settle(200);
    }
}
