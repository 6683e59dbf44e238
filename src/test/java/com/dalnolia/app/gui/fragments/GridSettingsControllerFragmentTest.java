/*
 * Exercises the grid of the planning screen's work-order list, reached through the add-planning
 * button with user 1 logged in. A header tap sorts by Identification, and text in a search field
 * filters the rows while that sort holds. The settings dialog then hides the Identification
 * column. The hidden column is checked in what GridSettings loads for "WorkOrderList" and in the
 * header of a rebuilt list fragment. Each step settles so posted UI work and queries finish before
 * the next lookup.
 */
package com.dalnolia.app.gui.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.fragments.planning.WorkOrderListFragment;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** A grid's sort, search and column settings, on the work-order list of the planning screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class GridSettingsControllerFragmentTest {
    /**
     * Set per test and closed with the screen by LoggedIn.end.
     */
    private BackOffice bo;

    @After
    public void stop() { LoggedIn.end(bo); }

    /**
     * Returns the tag of the first laid-out row, which must be a Long for the cast to succeed.
     */
    private static long firstRow(Fragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.gridList);
        return (long) rows.getChildAt(0).getTag();
    }

    @Test
    public void sortSearchAndColumnsAreKeptAndApplied() throws Exception {
        bo = LoggedIn.begin(1);
        MainActivity activity = LoggedIn.main();
        Fragment plan = activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
        // The button replaces the main fragment, so plan is looked up again after the settle.
        plan.getView().findViewById(R.id.fabAddPlanning).performClick();
        LoggedIn.settle(2000);
        plan = activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
        Fragment list = plan.getChildFragmentManager().findFragmentByTag(WorkOrderListFragment.class.getSimpleName());
        View grid = list.getView();
        // In the initial order, the work order with tag 1 comes first.
        assertEquals(1L, firstRow(list));

        // sort on Identification: descending first
        grid.findViewById(R.id.gridHeaderBar).findViewWithTag("WorkOrder.Identification").performClick();
        LoggedIn.settle(500);
        assertEquals(3L, firstRow(list));
        // search, with the sort kept
        ViewGroup search = grid.findViewById(R.id.gridSearchBar).findViewWithTag("WorkOrder.WorkDescription.TextView");
        ((EditText) search.findViewById(R.id.etSearchField)).setText("oo");
        LoggedIn.settle(1500);
        RecyclerView rows = grid.findViewById(R.id.gridList);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(3L, firstRow(list));

        // settings: hide the Identification column
        grid.findViewById(R.id.settings_icon).performClick();
        LoggedIn.settle(500);
        DialogHelpFragment help = (DialogHelpFragment) list.getChildFragmentManager().findFragmentByTag(DialogHelpFragment.class.getName());
        Fragment controller = help.getChildFragmentManager().findFragmentById(R.id.helpDialogGridSettingsControllerFragment);
        controller.getView().findViewById(R.id.gridSettings).performClick();
        LoggedIn.settle(500);
        DialogAlertFragment instructions = (DialogAlertFragment) controller.getChildFragmentManager().findFragmentByTag("GridSettingsInstructions");
        instructions.getDialogPositiveButton().performClick();
        LoggedIn.settle(500);
        DialogAlertFragment settings = (DialogAlertFragment) controller.getChildFragmentManager().findFragmentByTag("GridSettings");
        RecyclerView columns = settings.getView().findViewById(R.id.gridSettingsList);
        ((CheckBox) columns.getChildAt(0).findViewById(R.id.cbVisibility)).setChecked(false);
        settings.getDialogPositiveButton().performClick();
        LoggedIn.settle(1000);

        // Loaded settings keep the column order, so index 0 is the column hidden above.
        GridColumn identification = GridSettings.loadGridSettings("WorkOrderList", null, 0).get(0);
        assertEquals("Identification", identification.getColumnName());
        assertFalse(identification.isVisible());
        // the list is built again without that column
        Fragment rebuilt = plan.getChildFragmentManager().findFragmentByTag(WorkOrderListFragment.class.getSimpleName());
        // Hiding a column replaces the list fragment instead of updating it in place.
        assertNotSame(list, rebuilt);
        assertNull(rebuilt.getView().findViewById(R.id.gridHeaderBar).findViewWithTag("WorkOrder.Identification"));
        assertNotNull(rebuilt.getView().findViewById(R.id.gridHeaderBar).findViewWithTag("WorkOrder.WorkDescription"));
    }
}
