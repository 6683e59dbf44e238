package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.dao.TimeSheetOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backoffice.BackOffice;

import static com.dalnolia.app.dao.PlanningOp.StatusWorkOrder.*;
import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The registered times confirmed, then Save sends the hours and asks whether to finish the work order. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTimesheetActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void savedHoursAreSentThenFinishIsAskedOnceSurveysAreDone() throws Exception {
        bo = begin(1);
        // Anna's work order 1 still has a mandatory survey open: back to the calendar; Bram's 3 has none
        assertEquals(PlanningCalendarActivity.class, report(1, 1, 1));
        bo.clearReceived();
        assertEquals(WorkOrderFinishedActivity.class, report(2, 3, 3));
    }

    private Class<?> report(long user, long planning, long workOrder) throws Exception {
        AppPreferences.setLoggedInUserId(user);
        statuses(planning, StartTravel, ArrivedLocation, WorkOnWorkOrder, EndWorkingOnWorkOrder);
        AppPreferences.updateSharedPreferences("PlanningId", planning); // as end work stores it
        WorkOrderTimesheetActivity a = open(WorkOrderTimesheetActivity.class, "WorkOrderId", workOrder, "PlanningId", planning);
        Intent reg = shadowOf(a).getNextStartedActivity();
        TimeRegistrationActivity t = Robolectric.buildActivity(TimeRegistrationActivity.class, reg).setup().get();
        t.findViewById(R.id.ibSaveData).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        shadowOf(a).receiveResult(reg, Activity.RESULT_OK, null);
        assertEquals("00:40", ((TextView) a.findViewById(R.id.totalWorkTimeValue)).getText().toString());

        // back is refused: only Save leaves the screen
        a.onBackPressed();
        press(NO);
        assertFalse(a.isFinishing());

        a.findViewById(R.id.ibSaveData).performClick();
        settle(200);
        String hours = bo.awaitReceived("InsertTimeSheet", 10000).body;
        assertTrue(hours, hours.contains("<WorkOrderId>" + workOrder + "</WorkOrderId>") && hours.contains(">40<"));
        assertNotNull(bo.awaitReceived("PlanningResult", 5000));
        assertTrue(bo.getReceived("PlanningResult").get(0).body.contains("ReportedWorkedHours"));
        assertEquals(0, TimeSheetOp.getCount(workOrder));
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) {
            assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "Finish WorkOrder?"
            press(YES);
            next = shadowOf(a).getNextStartedActivity();
            assertEquals(planning, next.getLongExtra("PlanningId", 0));
        }
        return Class.forName(next.getComponent().getClassName());
    }
}
