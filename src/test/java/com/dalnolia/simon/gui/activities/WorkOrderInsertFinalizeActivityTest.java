package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnolia.R;
import com.dalnolia.app.dao.RowIdOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.*;

/** A long press on an empty calendar slot plans a new work order at a chosen location; it reaches the back office. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderInsertFinalizeActivityTest {
    @After
    public void stop() { OldInterface.bo.stop(); }

    private static View daySlot(View v) {
        if (v.getId() == R.id.dayLayout) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = daySlot(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void plansANewWorkOrderAtALocation() throws Exception {
        PlanningCalendarActivity calendar = OldInterface.calendar("Anna Visser", "anna1234");
        View slot = daySlot(calendar.getWindow().getDecorView());
        // a spot late in the day that none of the plannings (placed relative to now) covers
        float y = slot.getMeasuredHeight() * 0.95f;
        for (int i = 0; i < ((ViewGroup) slot).getChildCount(); i++) {
            View planning = ((ViewGroup) slot).getChildAt(i);
            if (planning.getTop() <= y && y < planning.getBottom()) { y = planning.getTop() - 1; i = -1; }
        }
        long t = SystemClock.uptimeMillis();
        slot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        Thread.sleep(600);
        slot.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, y, 0));
        Intent insert = OldInterface.started();
        assertEquals(WorkOrderInsertActivity.class.getName(), insert.getComponent().getClassName());

        WorkOrderInsertActivity choice = Robolectric.buildActivity(WorkOrderInsertActivity.class, insert).setup().get();
        choice.findViewById(R.id.ibNewWorkOrder).performClick();
        WorkOrderInsertNewActivity locations = Robolectric.buildActivity(WorkOrderInsertNewActivity.class, OldInterface.started()).setup().visible().get();
        ListView list = (ListView) locations.findViewById(android.R.id.list);
        // two customers (headers), three locations
        assertEquals(5, list.getCount());
        for (int i = 0; i < list.getCount(); i++) if (((RowIdOp.RowData) list.getItemAtPosition(i)).getRowId() == 3) OldInterface.click(list, i);
        Intent fin = OldInterface.started();
        WorkOrderInsertFinalizeActivity finalize = Robolectric.buildActivity(WorkOrderInsertFinalizeActivity.class, fin).setup().get();
        assertTrue(OldInterface.texts(finalize.getWindow().getDecorView(), null).contains("|Bakkerij Smit bakery|Industrieweg 8|"));

        // the description is mandatory: a warning, nothing sent
        finalize.findViewById(R.id.ibSave).performClick();
        OldInterface.settle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(OldInterface.bo.getReceived("UpdateTable").toString().contains("InsertWorkorderWithPlannings"));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) finalize.findViewById(R.id.editDescription)).setText("Replace oven lamp");
        finalize.findViewById(R.id.ibSave).performClick();
        OldInterface.settle(200);
        assertTrue(OldInterface.received("UpdateTable", "Replace oven lamp"));
        OldInterface.settle(500);
        Map<String, String> wo = OldInterface.bo.getRow("WorkOrder", 4);
        assertEquals("Replace oven lamp", wo.get("WorkDescription"));
        assertEquals("3", wo.get("LocationId"));
        assertEquals("4", OldInterface.bo.getRow("Planning", 4).get("WorkOrderId"));
        assertEquals("1", OldInterface.bo.getRow("Planning", 4).get("UserId"));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        OldInterface.settle(200);
        assertEquals(PlanningCalendarActivity.class.getName(), OldInterface.started().getComponent().getClassName());
    }
}
