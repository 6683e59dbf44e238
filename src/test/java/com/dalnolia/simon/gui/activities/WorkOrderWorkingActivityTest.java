package com.dalnolia.simon.gui.activities;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.PlanningOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The working screen's buttons (digital work order over REST), a remark (a blank one sends nothing) and end work past an open mandatory survey. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderWorkingActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void remarkButtonsAndEndWork() throws Exception {
        bo = begin(1);
        statuses(1, PlanningOp.StatusWorkOrder.WorkOnWorkOrder);
        WorkOrderWorkingActivity a = open(WorkOrderWorkingActivity.class, "PlanningId", 1L);
        assertEquals("3", ((TextView) a.findViewById(R.id.surveysAmount)).getText().toString());

        for (String remark : new String[] { "   ", "Seal worn, replaced" }) {
            a.findViewById(R.id.ibRemark).performClick();
            settle(200);
            DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("RemarkDialog");
            ((EditText) d.getView().findViewById(R.id.remarkEditText)).setText(remark);
            d.getView().findViewById(R.id.saveButton).performClick();
            settle(200);
        }
        assertTrue(bo.awaitReceived("PlanningResult", 10000).body.contains("Seal worn, replaced"));
        assertEquals(1, bo.getReceived("PlanningResult").size());

        a.findViewById(R.id.ibUsedItems).performClick();
        assertEquals(WorkOrderUsedItemsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.attachments).performClick();
        Intent att = shadowOf(a).getNextStartedActivity();
        assertEquals(Long.valueOf(1), ((HashMap<?, ?>) att.getSerializableExtra("DataOwners")).get("WorkOrder"));
        // the digital work order, fetched over REST and shown in a dialog
        a.findViewById(R.id.workOrder).performClick();
        for (int i = 0; i < 100 && bo.getReceived().toString().indexOf("digitalpresentation") < 0; i++) settle(100);
        settle(1500);
        assertTrue(bo.getReceived().toString(), bo.getReceived().toString().contains("/workorder/1/digitalpresentation"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.ibSurvey).performClick();
        assertEquals(SurveysActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the mandatory survey is open: No ends the work all the same
        a.findViewById(R.id.ibWorkFinished).performClick();
        press(NO);
        Intent ts = shadowOf(a).getNextStartedActivity();
        assertEquals(WorkOrderTimesheetActivity.class.getName(), ts.getComponent().getClassName());
        assertEquals(1L, ts.getLongExtra("WorkOrderId", 0));
        assertEquals("EndWorkingOnWorkOrder", PlanningOp.getWorkOrderStatus(1));
        settle(2000);
        assertTrue(bo.getReceived("PlanningResult").toString().contains("EndWork"));
    }
}
