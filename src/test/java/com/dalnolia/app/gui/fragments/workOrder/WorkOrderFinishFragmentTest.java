/*
 * Two tests on the summary page of a stopped work order. The first edits the location e-mail
 * through the finish block's edit dialog. An invalid value brings an alert and keeps the stored
 * address. A valid one updates the view and the local Location row, and through an UpdateTable
 * message the back office row. The second answers the surveys and stops as finished. It draws a
 * stroke on the signing pad, names the signer and presses finish. It then checks the exact order
 * of received message types, the rows the back office updated, and the return to the planning
 * calendar.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.DialogEditTextFragment;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** Jobs 35 and 36 on the summary page of a stopped work order: the location e-mail, then reported finished. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderFinishFragmentTest {
    private WorkOrderAtHand w;

    @After
    public void stop() { if (w != null) w.stop(); }

    @Test
    public void correctsTheLocationEmail() throws Exception {
        w = WorkOrderAtHand.begin();
        WorkOrderAtHand.stop(w.open(1), R.id.rbNotFinish);
        // The finish block is looked up on the summary by its side-bar title resource.
        WorkOrderFinishFragment finish = WorkOrderAtHand.block(w.main(), R.string.App_WorkOrderSideBar_FinishWorkOrder);
        TextView shown = finish.getView().findViewById(R.id.tvLocationEmailAddressValue);
        assertEquals("shop@smit.example", shown.getText().toString());

        editEmail(finish, "shop at smit");
        // A value without an e-mail shape opens an alert in the finish block's child manager, and
        // the local row keeps the old address.
        assertNotNull(WorkOrderAtHand.dialog(finish.getChildFragmentManager(), DialogAlertFragment.class.getName()));
        assertEquals("shop@smit.example", LocationOp.getRow(1).getEmailAddress());

        editEmail(finish, "orders@smit.example");
        assertEquals("orders@smit.example", shown.getText().toString());
        assertEquals("orders@smit.example", LocationOp.getRow(1).getEmailAddress());
        // The queued update names table Location and record 1, and the back office row holds the
        // new value.
        assertNotNull(w.sent("UpdateTable", "<TableName>Location</TableName><RecordId>1</RecordId>"));
        assertEquals("orders@smit.example", w.bo.getRow("Location", 1).get("EmailAddress"));
    }

    /**
     * Opens the edit alert, found by simple class name, then the text dialog nested in the alert's
     * own child manager, found by full class name; types the value and confirms.
     */
    private static void editEmail(WorkOrderFinishFragment finish, String email) throws Exception {
        WorkOrderAtHand.click(finish.getView().findViewById(R.id.llEditLocationEmail));
        DialogAlertFragment d = WorkOrderAtHand.dialog(finish.getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
        DialogEditTextFragment edit = (DialogEditTextFragment) d.getChildFragmentManager().findFragmentByTag(DialogEditTextFragment.class.getName());
        ((EditText) edit.getDlgTextValue().findViewById(R.id.etValue)).setText(email);
        WorkOrderAtHand.click(d.getDialogPositiveButton());
    }

    @Test
    public void reportsFinishedInOrder() throws Exception {
        w = WorkOrderAtHand.begin();
        // The surveys are answered first so mandatory surveys do not hold the finish back.
        WorkOrderAtHand.answerSurveys(1, 2);
        WorkOrderAtHand.stop(w.open(1), R.id.rbFinish);
        WorkOrderMainFragment summary = w.main();
        WorkOrderSignatureFragment signature = WorkOrderAtHand.block(summary, R.string.App_WorkOrderSideBar_Signature);
        WorkOrderAtHand.click(signature.getView().findViewById(R.id.rbSign));
        WorkOrderAtHand.click(signature.getView().findViewById(R.id.btnOpenSignArea));
        // The signing pad is the first child of the sign area, present once the area is opened.
        View pad = ((ViewGroup) signature.getView().findViewById(R.id.llSignArea)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down, move and up at (20,20), (80,60) and (140,30), all with one timestamp and no meta
        // state, draw a single stroke.
        for (int[] p : new int[][] { { MotionEvent.ACTION_DOWN, 20, 20 }, { MotionEvent.ACTION_MOVE, 80, 60 }, { MotionEvent.ACTION_UP, 140, 30 } })
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, p[0], p[1], p[2], 0));
        pad.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))); // as the screen shows it
        ((EditText) signature.getView().findViewById(R.id.etNameOfSigner)).setText("Jan Smit");
        WorkOrderAtHand.settle(300);
        // Clearing here leaves the list below to messages that arrive from this point on.
        w.bo.clearReceived();

        WorkOrderAtHand.click(((WorkOrderFinishFragment) WorkOrderAtHand.block(summary, R.string.App_WorkOrderSideBar_FinishWorkOrder)).getView().findViewById(R.id.btnFinish));
        assertNotNull(w.sent("PlanningResult", "<Action>WorkOrderReportedFinished</Action>"));
        List<String> order = new ArrayList<>();
        for (BackOffice.Received r : w.bo.getReceived())
            if (!r.type.equals("SyncData")) order.add(r.type + (r.type.equals("PlanningResult") ? ":" + r.body.replaceAll(".*<Action>|</Action>.*", "") : ""));
        // Reported finished must come last, after four survey answers, the time-sheet insert,
        // worked hours, the signing result, the signature, and three table updates.
        assertEquals(Arrays.asList("AnswerToInformationRequest", "AnswerToInformationRequest", "AnswerToInformationRequest", "AnswerToInformationRequest",
                "InsertTimeSheetAction", "PlanningResult:ReportedWorkedHours", "PlanningResult:CustomerSignsWorkOrder", "SignatureClient",
                "UpdateTable", "UpdateTable", "UpdateTable", "PlanningResult:WorkOrderReportedFinished"), order);
        // The reported-finished message states that the customer signed.
        assertTrue(w.sent("PlanningResult", "WorkOrderReportedFinished").contains("CustomerHasSignedTheWorkOrder"));
        // the back office applied the signer, and the visit date of both pieces of equipment
        assertEquals("Jan Smit", w.bo.getRow("WorkOrder", 1).get("SignedBy"));
        // LastVisitDate is checked through its year prefix, whose change shows the visit date was
        // written for both pieces of equipment.
        assertNotEquals("2019", w.bo.getRow("Equipment", 1).get("LastVisitDate").substring(0, 4));
        assertFalse(w.bo.getRow("Equipment", 2).get("LastVisitDate").startsWith("1900"));
        // marked reported finished by Anna (a sync of the signer may pass before the back office has it too)
        for (int i = 0; i < 100 && WorkOrderOp.getRow(1).getReportedFinishedUserId() != 1; i++) WorkOrderAtHand.settle(100);
        assertEquals(1, WorkOrderOp.getRow(1).getReportedFinishedUserId());
        // Finishing leaves the work order for the planning calendar.
        assertTrue(w.main() instanceof PlanningCalendarFragment);
    }
}
