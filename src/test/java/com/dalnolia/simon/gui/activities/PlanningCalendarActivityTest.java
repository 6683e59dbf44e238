/*
 * Logs a user on through the older login screens with OldInterface.calendar, then collects every
 * text in the calendar's window to check that only that user's two plannings appear. It then
 * drives the calendar through its menu and a click on the times bar, checking the
 * shared-preference values each one writes and the screen each one starts.
 */
package com.dalnolia.simon.gui.activities;

import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older planning calendar shows the logged-in user's plannings; day/week, row height and the colleagues menu. */
@RunWith(RobolectricTestRunner.class)
public class PlanningCalendarActivityTest {
    /**
     * OldInterface.bo is the back office that calendar() began, so stopping it here lets the next
     * test begin its own.
     */
    @After
    public void stop() { OldInterface.bo.stop(); }

    @Test
    public void showsTheUsersPlanningsAndItsMenuWorks() throws Exception {
        PlanningCalendarActivity calendar = OldInterface.calendar("Anna Visser", "anna1234");
        List<View> plannings = new ArrayList<>();
        // texts() walks the whole decor view and adds every clickable view tagged with a Long, so
        // plannings holds one entry per planning block drawn.
        String shown = OldInterface.texts(calendar.getWindow().getDecorView(), plannings);
        assertTrue(shown, shown.contains("WO-2001|Bakkerij Smit|") && shown.contains("WO-2002|Hotel De Linde|"));
        assertFalse("Bram's planning", shown.contains("WO-2003"));
        assertEquals(2, plannings.size());

        shadowOf(calendar).clickMenuItem(R.id.togglecalendar_icon);
        // The toggle flips the day-mode flag; each read uses the opposite default, so an assertion
        // also fails if the key was never written.
        assertFalse(AppPreferences.sharedPreferences().getBoolean(PlanningCalendarActivity.CALENDAR_TOGGLE_MODE_DAY, true));
        shadowOf(calendar).clickMenuItem(R.id.togglecalendar_icon);
        assertTrue(AppPreferences.sharedPreferences().getBoolean(PlanningCalendarActivity.CALENDAR_TOGGLE_MODE_DAY, false));

        int height = AppPreferences.sharedPreferences().getInt(PlanningCalendarActivity.CALENDAR_ROW_HEIGHT, 1);
        calendar.findViewById(R.id.timesBar).performClick();
        // Row height cycles through 1, 2 and 3: a stored 3 gives 3 % 3 + 1 = 1, and a stored 1
        // gives 2. After the change, the calendar starts itself again.
        assertEquals(height % 3 + 1, AppPreferences.sharedPreferences().getInt(PlanningCalendarActivity.CALENDAR_ROW_HEIGHT, 1));
        assertEquals(PlanningCalendarActivity.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());

        // The menu item with id 100 must start the colleagues screen.
        shadowOf(calendar).clickMenuItem(100);
        assertEquals(PlanningColleaguesActivity.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
    }
}
