/*
 * Checks the older time registration for planning 1. OldInterface.begin logs user 1 on, statuses()
 * stores StartTravel and then ArrivedLocation 40 minutes apart, and open() builds the screen with
 * cancelling not allowed. The travel start is moved back and saved. A colleague's sheet is then
 * opened twice, cancelled once and saved once, to check that it takes over the first user's
 * reported travel.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.widget.Spinner;

import com.dalnolia.R;
import com.dalnolia.simon.dao.TimeSheetOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static com.dalnolia.app.dao.PlanningOp.StatusWorkOrder.*;
import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The travel start moved an hour back is stored rounded; a colleague's sheet starts from the user's times. */
@RunWith(RobolectricTestRunner.class)
public class TimeRegistrationActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void adjustedTravelIsStoredForUserAndColleague() throws Exception {
        bo = begin(1);
        // StartTravel is stored 40 minutes ago and ArrivedLocation now, so the registered travel
        // is 40 minutes.
        statuses(1, StartTravel, ArrivedLocation);
        TimeRegistrationActivity t = open(TimeRegistrationActivity.class, "WorkOrderId", 1L, "UserId", 1L, "PlanningId", 1L,
                "AllowCancel", false, "ShowWorkTimes", false);
        t.onBackPressed(); // without cancel only Save leaves
        assertFalse(t.isFinishing());
        Spinner start = t.findViewById(R.id.travelTimeStartTimeSpinner);
        // Twelve entries back on the start spinner is the hour the class comment names.
        start.setSelection(start.getSelectedItemPosition() - 12);
        settle(300);
        t.findViewById(R.id.ibSaveData).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        TimeSheetOp.RowData anna = TimeSheetOp.getRow(1, 1);
        assertEquals(40, anna.getRegisteredTravelMinutes());
        long travel = anna.getReportedTravelMinutes();
        // About 40 + 60 = 100 minutes is expected, rounded to a multiple of five; the window
        // allows one rounding step either way.
        assertTrue(travel + "", travel >= 95 && travel <= 105 && travel % 5 == 0);

        // Bram's sheet, opened from the list: cancelled once, then saved with Anna's times
        for (boolean save : new boolean[] { false, true }) {
            // With AllowCancel true, back leaves without saving, so the first pass must leave no
            // sheet for user 2.
            TimeRegistrationActivity b = open(TimeRegistrationActivity.class, "WorkOrderId", 1L, "UserId", 2L, "PlanningId", 1L,
                    "AllowCancel", true);
            if (save) b.findViewById(R.id.ibSaveData).performClick(); else b.onBackPressed();
            assertTrue(b.isFinishing());
            assertEquals(save, TimeSheetOp.getRow(1, 2) != null);
        }
        // The colleague's saved sheet keeps the first user's reported travel unchanged, and the
        // work order now has exactly two sheets.
        assertEquals(travel, TimeSheetOp.getRow(1, 2).getReportedTravelMinutes());
        assertEquals(2, TimeSheetOp.getCount(1));
    }
}
