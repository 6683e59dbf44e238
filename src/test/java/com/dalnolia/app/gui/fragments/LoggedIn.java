package com.dalnolia.app.gui.fragments;

import com.dalnolia.AppStart;
import com.dalnolia.BehindLicense;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.tasks.SyncDataTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.backoffice.BackOffice;

/** Tests of the newer interface: behind the license check, data synced, a user logged in, MainActivity open. */
public final class LoggedIn {
    private LoggedIn() { }

    private static ActivityController<MainActivity> shown;

    /** Closes the screen (its receivers go with it) and the stand-in. */
    public static void end(BackOffice bo) {
        if (shown != null) shown.pause().stop().destroy();
        shown = null;
        if (bo != null) bo.stop();
    }

    public static BackOffice begin(long userId) throws Exception {
        PlanningCalendarDataProvider old = CacheStore.remove("PlanningCalendarDataProvider");
        if (old != null) old.stop();
        BackOffice bo = BehindLicense.begin();
        BehindLicense.startUp();
        sync();
        AppPreferences.setLoggedInUserId(userId);
        return bo;
    }

    /** Runs the app's own sync and waits until it ends. */
    public static void sync() throws Exception {
        SyncDataTask.executeTask();
        long end = System.currentTimeMillis() + 60000;
        while (CacheStore.getWeak(SyncDataTask.class.getName()) != null && System.currentTimeMillis() < end) settle(100);
        settle(300);
    }

    /** MainActivity as SimonStartUpActivity opens it after log-in. */
    public static MainActivity main() throws Exception {
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = shown.get();
        settle(1500);
        return activity;
    }

    /** Lets posted work (the clock runs on) and the app's background tasks finish. */
    public static void settle(long millis) throws InterruptedException {
        AppStart.settle(millis);
    }
}
