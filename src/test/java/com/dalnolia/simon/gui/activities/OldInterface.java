package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dalnolia.BehindLicense;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.SimonActivityLauncher;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.tasks.SyncDataTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import org.robolectric.shadows.ShadowDialog;

import stubs.backoffice.BackOffice;

import static org.robolectric.Shadows.shadowOf;

/** Test preparation: behind the license check, started up, rows synced by the app's own sync, a user logged in. */
final class OldInterface {
    private OldInterface() { }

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

    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
}
