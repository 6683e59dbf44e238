/*
 * Opens the colleagues screen from the older calendar's menu and checks its list for the current
 * day: one colleague planning, whose info button starts the work-order details read-only for
 * planning 3. A horizontal swipe across the list then moves to the next day, where the list must
 * be empty. Started screens are only recorded by Robolectric, so each one is read from a shadow
 * and built by hand from its Intent.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dalnolia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** From the older calendar's menu, the colleagues' plannings of the day; a row opens the work order read-only. */
@RunWith(RobolectricTestRunner.class)
public class PlanningColleaguesActivityTest {
    @After
    public void stop() { OldInterface.bo.stop(); }

    @Test
    public void showsColleaguesPlanningsByDay() throws Exception {
        PlanningCalendarActivity calendar = OldInterface.calendar("Anna Visser", "anna1234");
        shadowOf(calendar).clickMenuItem(100);
        // clickMenuItem only records the start, so the Intent is taken from the calendar's shadow
        // and the screen is built from it.
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        PlanningColleaguesActivity colleagues = Robolectric.buildActivity(PlanningColleaguesActivity.class, intent).setup().visible().get();
        OldInterface.settle(500);
        ListView list = (ListView) colleagues.findViewById(android.R.id.list);
        // Row 0 is built straight from the adapter, so its texts can be read whether or not the
        // list has laid out a child.
        String shown = OldInterface.texts(list.getAdapter().getView(0, null, list), null);
        assertEquals(1, list.getCount());
        assertTrue(shown, shown.contains("WO-2003"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.ibWorkOrderInfo).performClick();
        // The start is read from the application's shadow, which sees starts made from any
        // context, not only this activity's.
        Intent details = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorkOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3L, details.getLongExtra("PlanningId", 0));
        assertTrue(details.getBooleanExtra("ReadOnly", false));

        // a swipe to the next day: no colleague is planned there
        long t = android.os.SystemClock.uptimeMillis();
        // Down at x 400, a move to 250, up at 50, all at the same y: a 350-pixel right-to-left
        // drag within 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        OldInterface.settle(300);
        // A count of 0 after the idle shows that the list was reloaded for the new day.
        assertEquals(0, list.getCount());
    }
}
