package com.dalnolia.app.gui.fragments.workOrder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dalnolia.AppStart;
import com.dalnolia.BehindLicense;
import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.SmartToken;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.tasks.SyncDataTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.backoffice.BackOffice;

/** Test support: behind the license check, synced, Anna (user 1) logged in, her planning opened as the calendar opens it. */
public final class WorkOrderAtHand {
    public BackOffice bo;
    public MainActivity activity;
    private ActivityController<MainActivity> screen;

    public static WorkOrderAtHand begin() throws Exception {
        WorkOrderAtHand w = new WorkOrderAtHand();
        w.bo = BehindLicense.begin();
        BehindLicense.startUp();
        long end = System.currentTimeMillis() + 60000;
        // the app's own sync, until this back office has served it and it is done
        while ((w.bo.getReceived("SyncData").isEmpty() || CacheStore.getWeak(SyncDataTask.class.getName(), null) != null
                || !SyncDataTask.isInitialSyncCompleted()) && System.currentTimeMillis() < end) {
            SyncDataTask.executeTask();
            settle(100);
        }
        AppPreferences.setLoggedInUserId(1);
        SmartToken.writeToken("Anna Visser", "anna1234");
        w.screen = Robolectric.buildActivity(MainActivity.class).setup();
        w.activity = w.screen.get();
        settle(300);
        return w;
    }

    /** Opens the planning as the calendar's planning-details confirm does (start option Work). */
    public WorkOrderMainFragment open(long planningId) throws Exception {
        Bundle b = new Bundle();
        b.putString(IOnWorkOrderAction.WoBundleKeys.StartOption.toString(), IOnWorkOrderAction.WoStartOptions.WorkOnWorkOrder.toString());
        b.putLong(IOnWorkOrderAction.WoBundleKeys.RowId.toString(), planningId);
        b.putString(IFragmentController.RequestTypeArgs.NavigationTargetClassName.toString(), WorkOrderMainFragment.class.toString());
        activity.onFragmentRequest(PlanningCalendarFragment.newInstance(), IFragmentController.RequestType.Navigation, b);
        settle(1500);
        return main();
    }

    public <T extends Fragment> T main() {
        return (T) activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
    }

    /** The side bar's item or action of this title. */
    public static View sideBarItem(WorkOrderMainFragment wo, int title) {
        return wo.getChildFragmentManager().findFragmentById(R.id.fragment_work_order_side_bar).getView().findViewWithTag(wo.getString(title));
    }

    /** Side bar "Stop": the exit dialog with this option (a radio button id) chosen and confirmed. */
    static DialogAlertFragment stop(WorkOrderMainFragment wo, int option) throws Exception {
        click(sideBarItem(wo, R.string.App_WorkOrderSideBar_Exit));
        DialogAlertFragment d = dialog(wo.getChildFragmentManager().findFragmentById(R.id.fragment_work_order_side_bar).getChildFragmentManager(), "ExitWorkOrder");
        click(d.getView().findViewById(option));
        click(d.getDialogPositiveButton());
        settle(1000);
        return d;
    }

    /** Survey answers as the survey screen leaves them: each question of these work-order surveys saved as completed. */
    static void answerSurveys(long... workOrderSurveyIds) {
        for (long id : workOrderSurveyIds) {
            SurveyResultOp.loadSurveyBodies(id, id);
            for (RowIdOp.RowData r : SurveyResultOp.getRowIdList(id)) SurveyResultOp.getRow(r.getRowId()).saveData(true);
        }
    }

    /** The block fragment of a side-bar title (its resource string). */
    public static <T extends Fragment> T block(WorkOrderMainFragment wo, int title) {
        return (T) wo.getChildFragmentManager().findFragmentByTag("CHILD_FRAGMENT_" + wo.getString(title));
    }

    public static DialogAlertFragment dialog(FragmentManager fm, String tag) {
        return (DialogAlertFragment) fm.findFragmentByTag(tag);
    }

    public static void click(View v) throws InterruptedException {
        v.performClick();
        settle(400);
    }

    /** Waits until the back office received a message of this type holding text; its body, or null. */
    public String sent(String type, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; settle(100))
            for (BackOffice.Received r : bo.getReceived(type)) if (r.body.contains(text)) return r.body;
        return null;
    }

    /** The screen as the system builds it again after a rotation, its fragments restored from their saved state. */
    public void recreate() throws InterruptedException {
        screen.recreate();
        activity = screen.get();
        settle(1500);
    }

    /** Closes the screen (its receivers would outlive the test) and the back office. */
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
        if (bo != null) bo.stop();
    }

    public static void settle(long millis) throws InterruptedException {
        AppStart.settle(millis);
    }
}
