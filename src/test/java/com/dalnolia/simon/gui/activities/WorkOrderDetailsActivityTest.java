/*
 * Walks WorkOrderDetailsActivity through its status buttons for two plannings and checks what
 * reaches the back office stub. step() taps a visible button and confirms its dialog. When the
 * screen then starts the time registration, step() saves that screen as it is and hands its result
 * back to the details screen. The first test goes through travel, abort, travel again, arrival and
 * work start. The second sets an arrival, then refuses the work with a reason, cancelling the
 * final warning once.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.dao.PlanningOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 45 and 46: travel, abort, arrival and start of work, or refusing the work order; each step a status message. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailsActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    /** Taps a toolbar button the screen shows, then the dialog's Proceed. */
    private static Intent step(Activity a, int button) throws Exception {
        // isShown fails the test when the button is not offered in the current status, so the
        // order of steps in each test matters.
        assertTrue(a.findViewById(button).isShown());
        a.findViewById(button).performClick();
        press(YES);
        // getNextStartedActivity takes the Intent off the queue, so each step sees only what it
        // started itself.
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(TimeRegistrationActivity.class.getName())) {
            // the registered times confirmed as they are
            TimeRegistrationActivity t = Robolectric.buildActivity(TimeRegistrationActivity.class, next).setup().get();
            t.findViewById(R.id.ibSaveData).performClick();
            // receiveResult gives the details screen the time screen's result code for this
            // Intent, as if that screen had returned.
            shadowOf(a).receiveResult(next, shadowOf(t).getResultCode(), null);
        }
        return next;
    }

    @Test
    public void travelAbortArrivalAndStartWork() throws Exception {
        bo = begin(1);
        WorkOrderDetailsActivity a = open(WorkOrderDetailsActivity.class, "PlanningId", 1L, "ReadOnly", false);
        // The first travel start's Intent is not checked; the abort that follows must open the
        // time registration and store AbortTravel.
        step(a, R.id.ibTravelStart);
        assertEquals(TimeRegistrationActivity.class.getName(), step(a, R.id.ibTravelAbort).getComponent().getClassName());
        assertEquals("AbortTravel", PlanningOp.getWorkOrderStatus(1));
        step(a, R.id.ibTravelStart);
        Intent times = step(a, R.id.ibAtLocation);
        assertEquals(TimeRegistrationActivity.class.getName(), times.getComponent().getClassName());
        // The default of true makes this assertion also fail when the extra is missing.
        assertFalse(times.getBooleanExtra("ShowWorkTimes", true));
        assertEquals(WorkOrderWorkingActivity.class.getName(), step(a, R.id.ibWorkStart).getComponent().getClassName());
        assertNotNull(bo.awaitReceived("UpdateTable", 10000)); // planning times and acceptance on the first step
        // The 2 s idle leaves time for the status messages to be sent before the PlanningResult
        // bodies are joined into one string.
        settle(2000);
        String sent = bo.getReceived("PlanningResult").toString();
        for (String s : new String[] { "StartTravel", "AbortTravel", "ArrivedLocation", "WorkOnWorkOrder" }) assertTrue(s, sent.contains(s));
    }

    @Test
    public void refusedWorkOrderSendsTheReason() throws Exception {
        bo = begin(1);
        // Planning 2 is set to ArrivedLocation before the screen opens, so the screen starts in
        // the arrival state.
        statuses(2, PlanningOp.StatusWorkOrder.ArrivedLocation);
        WorkOrderDetailsActivity a = open(WorkOrderDetailsActivity.class, "PlanningId", 2L, "ReadOnly", false);
        for (int confirm : new int[] { NO, YES }) { // the warning cancelled once, then confirmed
            // Each pass taps abort, types the reason, confirms with Proceed, then answers the
            // warning with NO or YES.
            a.findViewById(R.id.ibWorkAbort).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.reason)).setText("Customer not home & no key");
            press(YES);
            press(confirm);
        }
        // After the confirmed pass, the status is NotWorkedOnWorkOrder, the timesheet for work
        // order 2 is started and the details screen finishes.
        assertEquals("NotWorkedOnWorkOrder", PlanningOp.getWorkOrderStatus(2));
        Intent ts = shadowOf(a).getNextStartedActivity();
        assertEquals(WorkOrderTimesheetActivity.class.getName(), ts.getComponent().getClassName());
        assertEquals(2L, ts.getLongExtra("WorkOrderId", 0));
        assertTrue(a.isFinishing());
        String refused = bo.awaitReceived("PlanningResult", 10000).body;
        assertTrue(refused, refused.contains("NotWorkedOnWorkOrder") && refused.contains("Customer not home"));
        // Exactly one PlanningResult shows that the cancelled pass sent nothing.
        assertEquals(1, bo.getReceived("PlanningResult").size());
        assertNotNull(bo.awaitReceived("UpdateTable", 5000)); // the planning's end time
    }
}
