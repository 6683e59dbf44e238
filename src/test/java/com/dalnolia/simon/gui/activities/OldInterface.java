package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.dalnolia.AppStart;
import com.dalnolia.BehindLicense;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.SimonActivityLauncher;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.gui.SimonStartUpActivity;
import com.dalnolia.app.tasks.SyncDataTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import stubs.backoffice.BackOffice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's start with the older interface (IsOnSimon2Interface = No), and its login;
 * or, for the work-order screens, started up and synced with a user logged in.
 */
public final class OldInterface {
    private OldInterface() { }

    public static BackOffice bo;
    /** The user list, under the password screen. */
    public static ActivityController<LoginActivity> login;

    /** Begins behind the license check, lets the back office choose the older interface, runs the start-up screen; returns the screen it opens. */
    public static Intent start() throws Exception {
        bo = BehindLicense.begin();
        bo.setValue("RuntimeSetting", 1, "Value", "No");
        AppPreferences.setLoggedInUserId(0L);
        CacheStore.remove(SimonStartUpActivity.class.getName() + "Startup");
        Activity a = Robolectric.buildActivity(SimonStartUpActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        return next(a, 60000);
    }

    /** From the start through HomeActivity's Logon button to the user list. */
    public static LoginActivity toLogin() throws Exception {
        Intent intent = start();
        awaitSync();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        home.findViewById(com.dalnolia.R.id.ibLogon).performClick();
        login = Robolectric.buildActivity(LoginActivity.class, next(home, 1000)).setup();
        return login.get();
    }

    /** Taps the user's row in the list; returns the password screen it opens, or null. */
    public static LoginDetailsActivity pick(String userName) throws Exception {
        ListView list = (ListView) login.get().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (userName.equals(UserOp.getRow(((RowIdOp.RowData) list.getItemAtPosition(i)).getRowId()).getName())) click(list, i);
        }
        Intent details = next(login.get(), 500);
        if (details == null) return null;
        login.pause().stop();
        return Robolectric.buildActivity(LoginDetailsActivity.class, details).setup().get();
    }

    /** Logs the user on through the older login screens, as far as the planning calendar; returns its Intent. */
    public static Intent logIn(String userName, String password) throws Exception {
        toLogin();
        LoginDetailsActivity details = pick(userName);
        ((android.widget.EditText) details.findViewById(com.dalnolia.R.id.passwordEditText)).setText(password);
        details.findViewById(com.dalnolia.R.id.enterPasswordButton).performClick();
        login.restart().resume();
        return next(login.get(), 1000);
    }

    /** The user's planning calendar, logged on through the older screens, with its days shown. */
    public static PlanningCalendarActivity calendar(String userName, String password) throws Exception {
        PlanningCalendarActivity calendar = Robolectric.buildActivity(PlanningCalendarActivity.class, logIn(userName, password)).setup().visible().get();
        settle(3000);
        return calendar;
    }

    /** The texts shown in a view tree, and the views that carry a planning id as their tag. */
    public static String texts(View v, List<View> plannings) {
        if (v.getTag() instanceof Long && v.isClickable() && plannings != null) plannings.add(v);
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i), plannings));
        return b.toString();
    }

    /** Idles the main looper until the back office received a message of this type holding the text. */
    public static boolean received(String type, String text) throws Exception {
        for (int i = 0; i < 150; i++) {
            for (BackOffice.Received r : bo.getReceived(type)) if (r.body.contains(text)) return true;
            settle(100);
        }
        System.out.println("received: " + bo.getReceived());
        return false;
    }

    /** Waits until the sync the start-up began has brought the rows, as far as MAHelp. */
    public static void awaitSync() throws Exception {
        for (int i = 0; i < 300 && !SyncDataTask.isInitialSyncCompleted(); i++) settle(100);
        settle(500);
    }

    /** A tap on a row of a list screen. */
    public static void click(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Idles the main looper while the app's threads work, until the activity started another screen. */
    public static Intent next(Activity a, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            settle(100);
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent() != null) return i;
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The activity the app started last, anywhere, after a short settle; or null. */
    public static Intent started() throws Exception {
        settle(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void settle(long ms) throws Exception {
        AppStart.settle(ms);
    }

    static BackOffice begin(long userId) throws Exception {
        BackOffice bo = BehindLicense.begin();
        BehindLicense.startUp();
        long end = System.currentTimeMillis() + 60000;
        while ((CacheStore.getWeak(SyncDataTask.class.getName(), null) != null
                || SQLiteDatabaseAdapter.countTableRows("MAHelp") == 0) && System.currentTimeMillis() < end) {
            settle(100);
        }
        AppPreferences.setLoggedInUserId(userId);
        // as start-up registers it before handing on to the older interface
        if (ActivityLauncher.getLauncher() == null) ActivityLauncher.setLauncher(new SimonActivityLauncher());
        bo.clearReceived();
        return bo;
    }

    /** Opens a screen; what was started before it is dropped, so a test sees what this one starts. */
    static <T extends Activity> T open(Class<T> cls, Object... extras) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Long) i.putExtra((String) extras[k], (Long) extras[k + 1]);
            else if (extras[k + 1] instanceof Boolean) i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
            else i.putExtra((String) extras[k], (java.io.Serializable) extras[k + 1]);
        }
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The statuses the details and working screens store on the way, 40 minutes apart, the last one now. */
    static void statuses(long planningId, PlanningOp.StatusWorkOrder... steps) {
        for (int i = 0; i < steps.length; i++) {
            PlanningOp.updateWorkOrderStatus(planningId, steps[i]);
            MemoOp.RowData m = MemoOp.getRow("Planning", Long.toString(planningId), steps[i].name());
            m.setMemoValue(DateOp.toDbString(new Date(System.currentTimeMillis() - (steps.length - 1 - i) * 40 * 60000L)));
            m.save();
        }
    }

    /** Taps a list row as a user would: scrolled to, then touched. */
    static void tap(ListView list, int position) throws Exception {
        list.setSelection(position);
        settle(300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle(200);
    }

    /** Presses a button of the dialog shown last. */
    static AlertDialog press(int which) throws Exception {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        settle(200);
        return d;
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
}
