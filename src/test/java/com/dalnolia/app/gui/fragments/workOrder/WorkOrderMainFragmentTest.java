/*
 * Tests the work-order screen on a landscape tablet-sized screen in native graphics mode, so
 * scroll offsets and view tops are compared directly. The first test logs in and inserts a
 * time-sheet row, then opens work order 1. It checks that the row is gone and that side-bar
 * entries scroll their block to the top. It also checks that the hamburger icon toggles the
 * side-bar width, and that back asks first and leaves without sending anything. The second opens
 * work order 2 with the Navigation option and checks the maps intent and a Travel time-sheet row.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Intent;
import android.support.v4.widget.NestedScrollView;
import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction.WoStartOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 22: the work-order screen, its side bar and back; the Navigation start option. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkOrderMainFragmentTest {
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void opensBlocksScrollsTogglesAndLeavesOnConfirmedBack() throws Exception {
        w = OpenWorkOrder.loggedIn();
        // The row belongs to work order 3 and user 2, so the empty-table check shows rows are
        // deleted beyond those of the opened work order.
        SQLiteDatabaseAdapter.insertRow("TimeSheet", new String[] { "WorkOrderId", "UserId", "Action" }, new String[] { "3", "2", "Work" });
        w.open(1, WoStartOptions.NotWorkOnWorkOrder, 1500);
        // opening deletes all local time-sheet rows
        assertTrue(OpenWorkOrder.rows("SELECT _id FROM TimeSheet").isEmpty());
        assertNotNull(w.block("Address"));
        assertNotNull(w.block("Remarks"));

        NestedScrollView scroll = w.main.getView().findViewById(R.id.fragment_work_order_scrollview);
        w.sideBar().findViewWithTag("Attachments").performClick();
        OpenWorkOrder.settle(800);
        // Side-bar entries are found by tag; each block sits in a parent tagged FRAGMENT_PARENT_
        // plus its name, and the scroll offset must equal that parent's top.
        assertEquals(scroll.findViewWithTag("FRAGMENT_PARENT_Attachments").getTop(), scroll.getScrollY());
        // Scrolling back up to Address shows the scroll works in both directions.
        w.sideBar().findViewWithTag("Address").performClick();
        OpenWorkOrder.settle(800);
        assertEquals(scroll.findViewWithTag("FRAGMENT_PARENT_Address").getTop(), scroll.getScrollY());

        // The width is read from the layout params; one click must change it and a second must
        // restore it.
        int collapsed = w.sideBar().getLayoutParams().width;
        w.main.getView().findViewById(R.id.hamburger_icon).performClick();
        assertNotEquals(collapsed, w.sideBar().getLayoutParams().width);
        w.main.getView().findViewById(R.id.hamburger_icon).performClick();
        assertEquals(collapsed, w.sideBar().getLayoutParams().width);

        // back asks first; cancel stays, confirm leaves to the calendar without sending anything
        w.bo.clearReceived();
        w.activity.onBackPressed();
        OpenWorkOrder.settle(300);
        // A negative answer in the main fragment's child manager cancels, and the same instance
        // stays under the main tag.
        OpenWorkOrder.answer(w.main.getChildFragmentManager(), false);
        assertSame(w.main, w.activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG"));
        w.activity.onBackPressed();
        OpenWorkOrder.settle(300);
        OpenWorkOrder.answer(w.main.getChildFragmentManager(), true);
        OpenWorkOrder.settle(1000);
        assertTrue(w.activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG") instanceof PlanningCalendarFragment);
        assertTrue(w.bo.getReceived("PlanningResult").isEmpty());
        assertTrue(w.bo.getReceived("UpdateTable").isEmpty());
    }

    @Test
    public void navigationOptionStartsTravelAndOpensMapsToTheWorkAddress() throws Exception {
        w = OpenWorkOrder.open(2, WoStartOptions.Navigation);
        // Opening with this option starts a maps view intent, and its destination query parameter
        // carries the work address.
        Intent maps = shadowOf(w.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("Lindelaan 3, Amersfoort", maps.getData().getQueryParameter("destination"));
        // The first row is read because the query has no order; Travel shows that travel time was
        // started.
        assertEquals("Travel", OpenWorkOrder.rows("SELECT Action FROM TimeSheet WHERE WorkOrderId = 2").get(0));
    }
}
