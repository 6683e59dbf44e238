/*
 * Works the times bar of an opened work order on a landscape tablet-sized screen: starting travel,
 * then work, then a pause, each behind a confirmation. The checks read the local TimeSheet table
 * through SQL, the planning rows and status, and the PlanningResult messages the back-office stub
 * received. The first test also checks that starting early moves the planning and marks it
 * accepted. The second test starts work on a work order opened without any block.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.support.v4.app.Fragment;

import com.dalnolia.R;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction.WoStartOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.*;

/** Travel, work and pause blocks; planning status and PlanningResult messages; an early start moves the planning. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
public class WorkOrderTimesBarFragmentTest {
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void travelThenWorkThenPauseCloseAndOpenBlocks() throws Exception {
        // Opening with the Travel option starts a travel block at once and sends a PlanningResult,
        // which is awaited for up to 10 seconds.
        w = OpenWorkOrder.open(1, WoStartOptions.Travel);
        Fragment bar = w.main.getChildFragmentManager().findFragmentById(R.id.fragment_work_order_times_bar);
        assertNotNull(w.bo.awaitReceived("PlanningResult", 10000));
        // planned 30 minutes ahead: the start moves the planning to now and accepts it
        String moved = w.bo.getRow("Planning", 1).get("PlannedStart");
        // Start times are compared as strings, which orders them correctly only while both use the
        // same date format; planning 1 must now start before planning 2.
        assertTrue(moved.compareTo(w.bo.getRow("Planning", 2).get("PlannedStart")) < 0);
        assertEquals("1", w.bo.getRow("Planning", 1).get("UserIdAccepted"));

        // a cancelled confirmation changes nothing
        bar.getView().findViewById(R.id.barStartWork).performClick();
        // Answering false cancels the confirmation, so only the travel row is left.
        OpenWorkOrder.answer(bar.getChildFragmentManager(), false);
        assertEquals(1, OpenWorkOrder.rows("SELECT _id FROM TimeSheet").size());
        // Lets time pass between block changes before the next start.
        OpenWorkOrder.settle(1200);
        bar.getView().findViewById(R.id.barStartWork).performClick();
        OpenWorkOrder.answer(bar.getChildFragmentManager(), true);
        OpenWorkOrder.settle(1200);
        bar.getView().findViewById(R.id.barStartPause).performClick();
        OpenWorkOrder.answer(bar.getChildFragmentManager(), true);

        // The second column is 1 when a block has an end after 1900-01-02 and 0 when it does not,
        // so closed blocks show 1 and the running one shows 0.
        List<String> blocks = OpenWorkOrder.rows("SELECT Action, SimonEnd > '1900-01-02' FROM TimeSheet WHERE WorkOrderId = 1 AND UserId = 1 ORDER BY _id");
        // Each start closes the block before it, so travel and work are closed and the pause is
        // still open.
        assertEquals("[Travel|1, Work|1, Pause|0]", blocks.toString());
        assertEquals(PlanningOp.StatusWorkOrder.Pause.toString(), PlanningOp.getWorkOrderStatus(1));
        long end = System.currentTimeMillis() + 10000;
        while (w.received("PlanningResult").size() < 3 && System.currentTimeMillis() < end) OpenWorkOrder.settle(200);
        String sent = w.received("PlanningResult").toString();
        // The received messages are joined into one string, so the position of each action tag
        // shows the order in which they were sent.
        assertTrue(sent.indexOf("<Action>StartTravel</Action>") < sent.indexOf("<Action>WorkOnWorkOrder</Action>"));
        assertTrue(sent.indexOf("<Action>WorkOnWorkOrder</Action>") < sent.indexOf("<Action>Pause</Action>"));
    }

    /** Opened without starting a block, the work bar still starts work. */
    @Test
    public void workStartsOnAWorkOrderOpenedWithoutABlock() throws Exception {
        // Work order 2 is opened with no running block.
        w = OpenWorkOrder.open(2, WoStartOptions.NotWorkOnWorkOrder);
        Fragment bar = w.main.getChildFragmentManager().findFragmentById(R.id.fragment_work_order_times_bar);
        bar.getView().findViewById(R.id.barStartWork).performClick();
        OpenWorkOrder.answer(bar.getChildFragmentManager(), true);
        // Only one row exists for user 1 on this work order, and it is a work block.
        assertEquals("[Work]", OpenWorkOrder.rows("SELECT Action FROM TimeSheet WHERE WorkOrderId = 2 AND UserId = 1").toString());
    }
}
