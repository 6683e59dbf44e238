package com.dalnolia.app.gui.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalnolia.R;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.activities.NewUi;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dalnolia.app.gui.activities.NewUi.bo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: touching the connectivity icon syncs what changed in the back office; the icon shows the state. */
@RunWith(RobolectricTestRunner.class)
public class MainBarFragmentTest {

    @After
    public void stop() { if (bo != null) bo.stop(); }

    private static String value(String sql) {
        return DatabaseUtils.stringForQuery(SQLiteDatabaseAdapter.getDatabase(), sql, null);
    }

    private static void touch(ImageView icon, int action) {
        icon.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    @Test
    public void syncNowBringsChangedRowsAndTheIconShowsTheState() throws Exception {
        MainActivity main = NewUi.main("Anna Visser", "anna1234");
        NewUi.settle(1500);
        ImageView icon = main.findViewById(R.id.connectivity_icon);
        // Online, but the push channel is not open.
        assertEquals(R.drawable.app_ic_connection_error, shadowOf(icon.getDrawable()).getCreatedFromResId());

        bo.setValue("WorkOrder", 2, "WorkDescription", "Pump replaced, check pressure");
        bo.setValue("Customer", 1, "Name", "Bakkerij Smit BV");
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !value("SELECT Name FROM Customer WHERE _id = 1").equals("Bakkerij Smit BV"); ) NewUi.settle(200);
        assertEquals("Pump replaced, check pressure", value("SELECT WorkDescription FROM WorkOrder WHERE _id = 2"));
        assertEquals("Bakkerij Smit BV", value("SELECT Name FROM Customer WHERE _id = 1"));
        // The touch also opens the connectivity help.
        PlanningCalendarFragment calendar = (PlanningCalendarFragment) main.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
        MainBarFragment bar = (MainBarFragment) calendar.getChildFragmentManager().findFragmentById(R.id.fragment_calendar_action_bar);
        assertNotNull(bar.getChildFragmentManager().findFragmentByTag(DialogHelpFragment.class.getName()));

        // Offline the icon says so.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NewUi.settle(1500);
        assertEquals(R.drawable.app_ic_connection_offline, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
