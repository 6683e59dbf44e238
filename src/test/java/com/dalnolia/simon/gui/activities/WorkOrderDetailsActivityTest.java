package com.dalnolia.simon.gui.activities;

import android.content.Intent;

import com.dalnolia.R;
import com.dalnolia.app.dao.PlanningOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 45: travel, arrival and start of work on a planned work order, each step a status message. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailsActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void travelArrivalAndStartWorkSendStatuses() throws Exception {
        bo = begin(1);
        WorkOrderDetailsActivity a = open(WorkOrderDetailsActivity.class, "PlanningId", 1L, "ReadOnly", false);
        a.findViewById(R.id.ibTravelStart).performClick();
        press(YES);
        assertEquals("StartTravel", PlanningOp.getWorkOrderStatus(1));
        a.findViewById(R.id.ibAtLocation).performClick();
        press(YES);
        Intent times = shadowOf(a).getNextStartedActivity();
        assertEquals(TimeRegistrationActivity.class.getName(), times.getComponent().getClassName());
        a.findViewById(R.id.ibWorkStart).performClick();
        press(YES);
        assertEquals(WorkOrderWorkingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(bo.awaitReceived("PlanningResult", 10000));
        settle(2000);
        String sent = bo.getReceived("PlanningResult").toString();
        for (String s : new String[] { "StartTravel", "ArrivedLocation", "WorkOnWorkOrder" }) assertTrue(s, sent.contains(s));
    }
}
