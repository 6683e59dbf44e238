/*
 * Tests stopping an open work order through the exit dialog that WorkOrderAtHand.stop opens with a
 * chosen radio button; begin starts a session and the cleanup stops it. The abort path is refused
 * until a reason is typed, then asks for confirmation. It must send a NotWorkedOnWorkOrder
 * planning result carrying the reason and no EndWork, and the summary shows the reason. The finish
 * path keeps the dialog and the same screen while a mandatory survey is unanswered. Switching to
 * not finished sends EndWork and closes the open time-sheet block.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Stopping a work order from the side bar's exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDialogExitFragmentTest {
    /**
     * Session holding the activity and the back-office stub bo, whose received messages the
     * assertions read.
     */
    private WorkOrderAtHand w;

    @After
    public void stop() { if (w != null) w.stop(); }

    @Test
    public void abortNeedsAReasonThenReportsNotWorkedOn() throws Exception {
        w = WorkOrderAtHand.begin();
        // The returned exit dialog is kept to show below that it is still added while the warning
        // is up.
        DialogAlertFragment exit = WorkOrderAtHand.stop(w.open(1), R.id.rbAbortWork);
        // no reason given: a warning, and the exit dialog stays
        DialogAlertFragment warning = WorkOrderAtHand.dialog(w.activity.getSupportFragmentManager(), "DialogAlertFragment");
        assertNotNull(warning);
        assertTrue(exit.isAdded());
        // The warning and the later confirmation are looked up by the same tag, so the warning is
        // dismissed first.
        WorkOrderAtHand.click(warning.getDialogPositiveButton());

        ((EditText) exit.getView().findViewById(R.id.etAbortWorkReason)).setText("Shop closed");
        WorkOrderAtHand.click(exit.getDialogPositiveButton());
        DialogAlertFragment confirm = WorkOrderAtHand.dialog(w.activity.getSupportFragmentManager(), "DialogAlertFragment");
        // The confirmation repeats the typed reason before anything is sent.
        assertTrue(confirm.getDialogMessage().getText().toString().contains("Shop closed"));
        WorkOrderAtHand.click(confirm.getDialogPositiveButton());

        // The matching message body is searched for the reason, so the reason travels in the same
        // NotWorkedOnWorkOrder message.
        assertNotNull(w.sent("PlanningResult", "<Action>NotWorkedOnWorkOrder</Action>"));
        assertTrue(w.sent("PlanningResult", "NotWorkedOnWorkOrder").contains("Shop closed"));
        // toString of the whole received list covers every PlanningResult, so no EndWork may
        // appear anywhere for an abort.
        assertFalse(w.bo.getReceived("PlanningResult").toString().contains("<Action>EndWork"));
        WorkOrderMainFragment summary = w.main();
        // The finish block is found on the summary by its side-bar title resource and shows the
        // stored abort reason.
        WorkOrderFinishFragment finish = WorkOrderAtHand.block(summary, R.string.App_WorkOrderSideBar_FinishWorkOrder);
        assertEquals("Shop closed", ((TextView) finish.getView().findViewById(R.id.tvAbortWorkReasonValue)).getText().toString());
    }

    @Test
    public void finishWaitsForMandatorySurveysWhileEndWorkGoesOn() throws Exception {
        w = WorkOrderAtHand.begin();
        WorkOrderMainFragment wo = w.open(1);
        DialogAlertFragment exit = WorkOrderAtHand.stop(wo, R.id.rbFinish);
        assertTrue(exit.isAdded());
        // Finishing with the mandatory survey unanswered shows the error area and names that
        // survey in it.
        assertEquals(View.VISIBLE, exit.getView().findViewById(R.id.llErrorMessageContainer).getVisibility());
        assertTrue(((TextView) exit.getView().findViewById(R.id.tvErrorSurveyList)).getText().toString().contains("Safety check"));
        // The same main fragment instance means the screen was not replaced.
        assertSame(wo, w.main());

        WorkOrderAtHand.click(exit.getView().findViewById(R.id.rbNotFinish));
        WorkOrderAtHand.click(exit.getDialogPositiveButton());
        assertNotNull(w.sent("PlanningResult", "<Action>EndWork</Action>"));
        // The main fragment's arguments record the EndWork state.
        assertEquals("EndWork", ((WorkOrderMainFragment) w.main()).getArguments().getString("workOrderState"));
        // the open work block is closed
        assertFalse(DateOp.isEmpty(TimeSheetOp.getMostRecentRow(1, AppPreferences.getLoggedInUserId()).getSimonEnd()));
    }
}
