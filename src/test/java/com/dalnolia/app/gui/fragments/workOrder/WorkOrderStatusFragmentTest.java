/*
 * Opens work order 2 and checks its Status block's radio group: a no-status button first, then one
 * per configured manual status. Choosing the third button writes ManualStatus 2 to the local row
 * at once. The test then polls up to ten seconds until the back office row has it and checks the
 * UpdateTable message. Choosing the first button writes 0.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalnolia.R;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction.WoStartOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** The manual status is stored locally, queued as UpdateTable and reaches the back office. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
public class WorkOrderStatusFragmentTest {
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void aChosenStatusIsSavedAndSent() throws Exception {
        w = OpenWorkOrder.open(2, WoStartOptions.NotWorkOnWorkOrder);
        RadioGroup group = w.block("Status").getView().findViewById(R.id.rgStatusOption);
        // no status, then one button per ManualStatus configuration row; none is chosen yet
        assertEquals(3, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        assertEquals("Customer not at home", ((RadioButton) group.getChildAt(2)).getText().toString());

        group.getChildAt(2).performClick();
        // The local row is read straight after the click, with no wait.
        assertEquals("[2]", OpenWorkOrder.rows("SELECT ManualStatus FROM WorkOrder WHERE _id = 2").toString());
        long end = System.currentTimeMillis() + 10000;
        while (!"2".equals(w.bo.getRow("WorkOrder", 2).get("ManualStatus")) && System.currentTimeMillis() < end) OpenWorkOrder.settle(200);
        assertEquals("2", w.bo.getRow("WorkOrder", 2).get("ManualStatus"));
        assertTrue(w.received("UpdateTable").toString().contains("<Name>ManualStatus</Name><Value>2</Value>"));

        group.getChildAt(0).performClick();
        // In both cases here the stored value equals the button's index: index 2 stores 2, index 0
        // stores 0.
        assertEquals("[0]", OpenWorkOrder.rows("SELECT ManualStatus FROM WorkOrder WHERE _id = 2").toString());
    }
}
