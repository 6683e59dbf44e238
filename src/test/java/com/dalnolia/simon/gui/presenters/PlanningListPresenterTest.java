package com.dalnolia.simon.gui.presenters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.simon.gui.activities.AttachmentsActivity;
import com.dalnolia.simon.gui.activities.OldInterface;
import com.dalnolia.simon.gui.activities.PlanningCalendarActivity;
import com.dalnolia.simon.gui.activities.PlanningInformationActivity;
import com.dalnolia.simon.gui.activities.WorkOrderDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The buttons of a planning tapped in the older calendar. */
@RunWith(RobolectricTestRunner.class)
public class PlanningListPresenterTest {
    @After
    public void stop() { OldInterface.bo.stop(); }

    @Test
    public void rowButtonsOpenTheirScreensAndSetTheStatus() throws Exception {
        PlanningCalendarActivity calendar = OldInterface.calendar("Anna Visser", "anna1234");
        List<View> plannings = new ArrayList<>();
        OldInterface.texts(calendar.getWindow().getDecorView(), plannings);
        for (View p : plannings) if (p.getTag().equals(1L)) p.performClick();
        Dialog row = ShadowDialog.getLatestDialog();
        assertEquals("WO-2001", ((TextView) row.findViewById(R.id.workOrderIdentification)).getText().toString());

        row.findViewById(R.id.img).performClick();
        Intent details = OldInterface.started();
        assertEquals(WorkOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1L, details.getLongExtra("PlanningId", 0));
        // not worked on yet: the planned times show, no finish button
        assertEquals(View.GONE, row.findViewById(R.id.imgFinish).getVisibility());
        row.findViewById(R.id.attachments).performClick();
        assertEquals(AttachmentsActivity.class.getName(), OldInterface.started().getComponent().getClassName());
        row.findViewById(R.id.telephone1).performClick();
        assertEquals("tel:030-1234567", OldInterface.started().getDataString());
        row.findViewById(R.id.planningInformation).performClick();
        Intent info = OldInterface.started();
        assertEquals(PlanningInformationActivity.class.getName(), info.getComponent().getClassName());
        PlanningInformationActivity infoScreen = Robolectric.buildActivity(PlanningInformationActivity.class, info).setup().get();
        assertTrue(OldInterface.texts(infoScreen.getWindow().getDecorView(), null).contains("|Anna Visser|"));

        row.findViewById(R.id.showWorkOrder).performClick();
        assertTrue(OldInterface.received("/workorder/1/digitalpresentation", ""));
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().findViewById(R.id.webview) == null; i++) OldInterface.settle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        row.findViewById(R.id.manualStatus).performClick();
        AlertDialog status = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) status.findViewById(R.id.configInfoSpinner)).setSelection(2);
        status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OldInterface.settle(200);
        assertEquals("Customer not at home", ((TextView) row.findViewById(R.id.currentWorkOrderStatus)).getText().toString());
        assertTrue(OldInterface.received("UpdateTable", "ManualStatus"));
        OldInterface.settle(500);
        assertEquals("2", OldInterface.bo.getRow("WorkOrder", 1).get("ManualStatus"));
    }
}
