/*
 * Exercises the planning calendar in a session set up by LoggedIn.begin(1) and LoggedIn.main().
 * Each test keeps the returned BackOffice in bo so that @After can end it through LoggedIn.end.
 * The static helpers do three jobs: fetch whatever fragment currently holds the main tag, open a
 * planning's details dialog by clicking the view tagged with its id, and search the view tree for
 * an hour block by its day and hour tags. The tests cover which plannings are drawn, the zoom
 * preferences and rebuild, a box text fed by runtime-setting and ext-schema rows, starting work
 * from the details, and refusing with a reason.
 */
package com.dalnolia.app.gui.fragments;

import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.planning.PlanWorkOrderFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderMainFragment;
import com.dalnolia.util.CustomViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** Jobs 12-15: the planning calendar (a long press on an empty slot plans there), planning details with a start option, and refusing a planned work order. */
@RunWith(RobolectricTestRunner.class)
public class PlanningCalendarFragmentTest {
    /**
     * Assigned by each test from LoggedIn.begin; it is still null in stop() if begin failed.
     */
    private BackOffice bo;

    @After
    public void stop() { LoggedIn.end(bo); }

    /**
     * Navigation replaces the fragment under this tag, so callers look it up again after each step
     * instead of keeping a reference.
     */
    static Fragment main(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
    }

    /** Taps the planning's box on the calendar and returns the details dialog. */
    static DialogAlertFragment openDetails(Fragment calendar, long planningId) throws Exception {
        // Boxes are tagged with a Long id, so a caller must pass 2L; an Integer 2 is not equal to
        // it and would find nothing.
        calendar.getView().findViewWithTag(planningId).performClick();
        // Gives the click's dialog transaction time to commit before the lookup.
        LoggedIn.settle(500);
        return (DialogAlertFragment) calendar.getChildFragmentManager().findFragmentByTag("DialogAlertFragment");
    }

    static PlanningDetailsFragment details(DialogAlertFragment dialog) {
        // The details fragment sits in the dialog's own child manager, tagged with its class name.
        return (PlanningDetailsFragment) dialog.getChildFragmentManager().findFragmentByTag(PlanningDetailsFragment.class.getName());
    }

    /** The grid block of an hour on the day page with that index. */
    static View block(View view, int dayIndex, int hour) {
        // Integer.valueOf(...).equals is false for a null or non-Integer tag, so untagged views
        // never match. For example, block(root, 3, 14) returns the first view in depth-first child
        // order that has block tag 14 and day tag 3, or null if the subtree has none.
        if (Integer.valueOf(hour).equals(view.getTag(R.string.calendarBlockIndex)) && Integer.valueOf(dayIndex).equals(view.getTag(R.string.calendarDayIndex))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = block(((ViewGroup) view).getChildAt(i), dayIndex, hour);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void showsTodaysPlanningsOfTheUserAndKeepsTheZoom() throws Exception {
        bo = LoggedIn.begin(1);
        MainActivity activity = LoggedIn.main();
        Fragment calendar = main(activity);
        assertTrue(calendar instanceof PlanningCalendarFragment);
        View view = calendar.getView();
        // Plannings 1 and 2 must be drawn for user 1, and planning 3 must not be.
        assertNotNull(view.findViewWithTag(1L));
        assertNotNull(view.findViewWithTag(2L));
        assertNull("another user's planning", view.findViewWithTag(3L));

        // paging: the next day holds none of them
        CustomViewPager pager = (CustomViewPager) view.findViewById(R.id.pager);
        int today = pager.getCurrentItem();
        // false switches off smooth scrolling, so the page changes at once.
        pager.setCurrentItem(today + 1, false);
        LoggedIn.settle(300);
        assertEquals(today + 1, pager.getCurrentItem());

        // The default of 1 in getInt makes the assertion fail if the click never stored the value
        // 2.
        view.findViewById(R.id.zoomHours).performClick();
        LoggedIn.settle(1500);
        assertEquals(2, AppPreferences.sharedPreferences().getInt(PlanningCalendarFragment.CALENDAR_ROW_HEIGHT, 1));
        // the calendar is built again with the stored zoom, on the day shown before
        View zoomed = main(activity).getView();
        // A different root view shows that the calendar was built again, not just redrawn.
        assertNotSame(view, zoomed);
        assertEquals(today + 1, ((CustomViewPager) zoomed.findViewById(R.id.pager)).getCurrentItem());
        // The row height doubles from 1 to 2, so the laid-out times bar must be twice the old
        // view's height.
        assertEquals(2 * view.findViewById(R.id.timesBar).getHeight(), zoomed.findViewById(R.id.timesBar).getHeight());
        zoomed.findViewById(R.id.zoomDays).performClick();
        LoggedIn.settle(1500);
        // The default true makes the assertion fail if day mode was never stored as false.
        assertFalse(AppPreferences.sharedPreferences().getBoolean(PlanningCalendarFragment.CALENDAR_TOGGLE_MODE_DAY, true));
        assertNotSame(zoomed, main(activity).getView());

        // a long press on the empty 14:00 block of that day plans from 14:00
        View block = block(main(activity).getView(), today + 1, 14);
        long t = SystemClock.uptimeMillis();
        // The press is held 600 ms in both wall time and event time, so the view treats it as a
        // long press rather than a tap.
        block.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(600);
        block.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 1, 1, 0));
        LoggedIn.settle(1000);
        Fragment plan = main(activity);
        assertTrue(plan instanceof PlanWorkOrderFragment);
        String start = plan.getArguments().getString(PlanWorkOrderFragment.ARG_PARAM_PLAN_DATE);
        // The start string is the failure message; it must hold the 14:00 time of the pressed
        // block.
        assertTrue(start, start.contains("T14:00"));
        // Resets both preferences to their defaults so later tests see hour zoom 1 and day mode
        // on.
        AppPreferences.updateSharedPreferences(PlanningCalendarFragment.CALENDAR_ROW_HEIGHT, 1);
        AppPreferences.updateSharedPreferences(PlanningCalendarFragment.CALENDAR_TOGGLE_MODE_DAY, true);
    }

    @Test
    public void customBoxShowsTheCustomersExtraData() throws Exception {
        bo = LoggedIn.begin(1);
        // setValue with id 0 creates a row and returns its id, which the following calls then use.
        long format = bo.setValue("RuntimeSetting", 0, "Key", "PlanBoardContentRectangle");
        // The format asks the box for Contract from CustomerExtStorage; the ExtSchema row maps
        // that label to column SData02.
        bo.setValue("RuntimeSetting", format, "Value", "<Format><Row><Table>CustomerExtStorage</Table><Value>Contract</Value></Row></Format>");
        long contract = bo.setValue("ExtSchema", 0, "UIColLabel", "Contract");
        bo.setValue("ExtSchema", contract, "DbStorageTableName", "CustomerExtStorage");
        bo.setValue("ExtSchema", contract, "DbColName", "SData02");
        bo.setValue("ExtSchema", contract, "DbDataType", "String");
        bo.setValue("ExtSchema", contract, "ViewOnMobile", "Yes");
        bo.setValue("CustomerExtStorage", 1, "SData02", "Gold");
        // The sync runs before LoggedIn.main, so the calendar is built from the new data.
        LoggedIn.sync();
        View box = main(LoggedIn.main()).getView().findViewWithTag(1L);
        assertEquals("Gold", ((TextView) box.findViewById(R.id.customPlanningContent)).getText().toString());
    }

    @Test
    public void startingWorkOpensTheWorkOrder() throws Exception {
        bo = LoggedIn.begin(1);
        MainActivity activity = LoggedIn.main();
        DialogAlertFragment dialog = openDetails(main(activity), 2L);
        ((RadioButton) dialog.getView().findViewById(R.id.rbStartWorkOnWorkOrder)).setChecked(true);
        // With the start-work option chosen, confirming navigates away from the calendar.
        dialog.getDialogPositiveButton().performClick();
        LoggedIn.settle(1500);
        Fragment shown = main(activity);
        assertTrue(String.valueOf(shown), shown instanceof WorkOrderMainFragment);
        // The start option travels in the arguments; their string form must name WorkOnWorkOrder.
        assertTrue(String.valueOf(shown.getArguments()), String.valueOf(shown.getArguments()).contains("WorkOnWorkOrder"));
    }

    @Test
    public void refusingNeedsAReasonThenIsSent() throws Exception {
        bo = LoggedIn.begin(1);
        MainActivity activity = LoggedIn.main();
        Fragment calendar = main(activity);
        DialogAlertFragment dialog = openDetails(calendar, 1L);
        ((RadioButton) dialog.getView().findViewById(R.id.rbNotWorkOnWorkOrder)).setChecked(true);
        dialog.getDialogPositiveButton().performClick();
        LoggedIn.settle(300);
        // no reason: a warning, the details stay open and nothing is queued
        assertTrue(dialog.isAdded());
        // The stored status still reads '', so nothing was written.
        assertEquals("''", PlanningOp.getWorkOrderStatus(1L));

        ((EditText) dialog.getView().findViewById(R.id.etNotWorkReason)).setText("Customer not at home");
        dialog.getDialogPositiveButton().performClick();
        LoggedIn.settle(300);
        DialogAlertFragment confirm = null;
        // The confirmation is the added alert other than the details dialog that shows a negative
        // button; if several match, the last one in the list wins.
        for (Fragment f : calendar.getChildFragmentManager().getFragments())
            if (f instanceof DialogAlertFragment && f != dialog && f.isAdded() && ((DialogAlertFragment) f).getDialogNegativeButton().getVisibility() == View.VISIBLE) confirm = (DialogAlertFragment) f;
        assertNotNull(confirm);
        confirm.getDialogPositiveButton().performClick();
        LoggedIn.settle(300);

        // The status is written locally to the database, separately from what is sent.
        assertEquals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.name(), PlanningOp.getWorkOrderStatus(1L));
        // awaitReceived waits up to 20 s; the result must carry both the status and the typed
        // reason, and a later UpdateTable must set PlannedEnd.
        BackOffice.Received result = bo.awaitReceived("PlanningResult", 20000);
        assertNotNull(result);
        assertTrue(result.body, result.body.contains("NotWorkedOnWorkOrder") && result.body.contains("Customer not at home"));
        BackOffice.Received end = bo.awaitReceived("UpdateTable", 20000);
        assertTrue(end.body, end.body.contains("PlannedEnd"));
    }
}
