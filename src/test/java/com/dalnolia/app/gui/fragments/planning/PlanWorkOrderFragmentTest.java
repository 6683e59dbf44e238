/*
 * Opens the planning screen from the calendar's add button on a 400x900 dp screen and works
 * through its child fragments, each found by simple class name in PlanWorkOrderFragment's child
 * manager. One test picks existing work order 1 and saves; the other adds a work order at a new
 * address, passing through a refused address form and a refused empty description. Each test waits
 * for an UpdateTable message at the back office. syncedAndShown then checks the return to the
 * calendar, runs a sync and expects planning 4 to be drawn there.
 */
package com.dalnolia.app.gui.fragments.planning;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.fragments.LoggedIn;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** Plan a planning for a work order, or a new work order at a new address; it comes back by sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlanWorkOrderFragmentTest {
    /**
     * Set by openPlanning and ended by stop(); still null if a test failed before begin returned.
     */
    private BackOffice bo;
    /**
     * Set by openPlanning; main() reads the current fragment from it.
     */
    private MainActivity activity;

    @After
    public void stop() { LoggedIn.end(bo); }

    private Fragment main() {
        return activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
    }

    /** The calendar's "+" opens the planning screen. */
    private FragmentManager openPlanning() throws Exception {
        bo = LoggedIn.begin(1);
        activity = LoggedIn.main();
        // The add button sits on the calendar, the main fragment right after login.
        main().getView().findViewById(R.id.fabAddPlanning).performClick();
        LoggedIn.settle(2000);
        assertTrue(main() instanceof PlanWorkOrderFragment);
        // The planning steps are children of PlanWorkOrderFragment, so later lookups use its child
        // manager.
        return main().getChildFragmentManager();
    }

    private static View view(FragmentManager fm, Class<?> cls) {
        // If no fragment has that tag, the lookup returns null and getView throws
        // NullPointerException, failing the test at that step.
        return fm.findFragmentByTag(cls.getSimpleName()).getView();
    }

    /** Back on the calendar after SAVED; the app's sync brings the planning and it is drawn. */
    private void syncedAndShown(long planningId) throws Exception {
        // SAVED returns to the calendar; the planning is drawn only after the sync brings it back.
        LoggedIn.settle(500);
        assertTrue(main() instanceof PlanningCalendarFragment);
        LoggedIn.sync();
        LoggedIn.settle(2000);
        assertNotNull("planning " + planningId + " on the calendar", main().getView().findViewWithTag(planningId));
    }

    @Test
    public void plansAnExistingWorkOrder() throws Exception {
        FragmentManager fm = openPlanning();
        // List items are tagged with their Long work order id.
        view(fm, WorkOrderListFragment.class).findViewWithTag(1L).performClick();
        LoggedIn.settle(500);
        View overview = view(fm, PlanWorkOrderOverviewFragment.class);
        assertEquals("Annual maintenance of oven and proofer", ((EditText) overview.findViewById(R.id.etWorkDescription)).getText().toString());
        overview.findViewById(R.id.btnSave).performClick();

        BackOffice.Received sent = bo.awaitReceived("UpdateTable", 20000);
        // Planning an existing work order must not send InsertWorkorderWithPlannings, which the
        // new work order test requires.
        assertTrue(sent.body, sent.body.contains("Planning") && !sent.body.contains("InsertWorkorderWithPlannings"));
        syncedAndShown(4L);
        // The planning that came back by sync must belong to work order 1.
        assertEquals(1L, (long) PlanningOp.getWorkOrderId(4L));
    }

    @Test
    public void plansANewWorkOrderAtANewAddress() throws Exception {
        FragmentManager fm = openPlanning();
        // The list's add bar leads first to the location list, whose add bar then opens the
        // address form.
        view(fm, WorkOrderListFragment.class).findViewById(R.id.addBar).performClick();
        LoggedIn.settle(500);
        view(fm, LocationListFragment.class).findViewById(R.id.addBar).performClick();
        LoggedIn.settle(500);
        View form = view(fm, WorkAddressFormFragment.class);
        ((EditText) form.findViewById(R.id.etLocationName)).setText("Garage Mulder");
        ((EditText) form.findViewById(R.id.etLocationAddress)).setText("Kade 4");
        // the city is left empty: the form stays
        form.findViewById(R.id.btnSave).performClick();
        LoggedIn.settle(300);
        // No overview fragment means the save without a city was refused.
        assertNull(fm.findFragmentByTag(PlanWorkOrderOverviewFragment.class.getSimpleName()));
        ((EditText) form.findViewById(R.id.etLocationCity)).setText("Zwolle");
        form.findViewById(R.id.btnSave).performClick();
        LoggedIn.settle(500);

        View overview = view(fm, PlanWorkOrderOverviewFragment.class);
        // no description: nothing is sent
        overview.findViewById(R.id.btnSave).performClick();
        LoggedIn.settle(300);
        // Still on the planning screen, so the save without a description was refused.
        assertTrue(main() instanceof PlanWorkOrderFragment);
        ((EditText) overview.findViewById(R.id.etWorkDescription)).setText("Check the lift");
        overview.findViewById(R.id.btnSave).performClick();

        BackOffice.Received sent = bo.awaitReceived("UpdateTable", 20000);
        // The new work order and its address are sent together, so the body must contain the city.
        assertTrue(sent.body, sent.body.contains("InsertWorkorderWithPlannings") && sent.body.contains("Zwolle"));
        syncedAndShown(4L);
        // The new work order also gets row id 4 locally after the sync.
        assertEquals("Check the lift", WorkOrderOp.getRow(4L).getWorkDescription());
    }
}
