package com.dalnolia.app.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.AppStart;
import com.dalnolia.BehindLicense;
import com.dalnolia.R;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.SimonStartUpActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.tasks.SyncDataTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.backoffice.BackOffice;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the newer interface: the app started from its launcher behind the license check. */
public final class NewUi {
    public static BackOffice bo;
    public static ActivityController<SimonStartUpActivity> start;

    private NewUi() { }

    /** Launcher, permissions granted, start-up task, until the app opens the login screen (start-up screen paused); returns it. */
    public static UserLoginActivity startApp() throws Exception {
        bo = BehindLicense.begin();
        start = Robolectric.buildActivity(SimonStartUpActivity.class).setup();
        Activity a = start.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent login = next(UserLoginActivity.class);
        start.pause();
        // The login screen reads the users when created and hears of the sync's tables only once
        // resumed; with the users (synced before LicenseInfo) in, it does not start half-filled.
        awaitRows("LicenseInfo");
        return Robolectric.buildActivity(UserLoginActivity.class, login).setup().get();
    }

    /** The activity of this class the app starts next (waiting up to 30 s), or null. */
    public static Intent next(Class<?> cls) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; settle(100)) {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** Started, synced and logged in through the login screen; returns the main screen the start-up screen opens then. */
    public static MainActivity main(String user, String password) throws Exception {
        UserLoginActivity login = startApp();
        awaitSync();
        logIn(login, user, password);
        start.resume();
        Intent main = next(MainActivity.class);
        start.pause();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Settles until the app's sync has brought in its last table (MAHelp). */
    public static void awaitSync() throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !SyncDataTask.isInitialSyncCompleted() && System.currentTimeMillis() < end; ) settle(100);
        settle(300);
    }

    /** Settles until the table has rows. */
    public static void awaitRows(String table) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; SQLiteDatabaseAdapter.countTableRows(table) <= 0 && System.currentTimeMillis() < end; ) settle(100);
    }

    /** Taps the user's row on the login screen; with a password, types it and taps Login. */
    public static void logIn(UserLoginActivity login, String user, String password) throws Exception {
        RecyclerView list = login.findViewById(R.id.loginUserList);
        // the list fills once the synced users are there; under load that may take a moment
        View row = null;
        for (long end = System.currentTimeMillis() + 15000; row == null && System.currentTimeMillis() < end; settle(200)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.loginUserName);
                if (name.getText().toString().equals(user)) row = list.getChildAt(i);
            }
        }
        if (row == null) throw new AssertionError(user + " not among " + list.getChildCount() + " rows");
        row.performClick();
        settle(200);
        if (password != null) {
            DialogAlertFragment dialog = (DialogAlertFragment) login.getSupportFragmentManager().findFragmentByTag(DialogAlertFragment.class.getSimpleName());
            if (dialog == null) throw new AssertionError("no password dialog for " + user + " among " + list.getChildCount() + " rows");
            Fragment edit = dialog.getChildFragmentManager().getFragments().get(0);
            ((EditText) edit.getView().findViewById(R.id.etValue)).setText(password);
            dialog.getDialogPositiveButton().performClick();
            settle(300);
        }
    }

    /** Lets posted work and the app's background tasks finish; the main looper's clock keeps pace. */
    public static void settle(long millis) throws InterruptedException {
        AppStart.settle(millis);
    }
}
