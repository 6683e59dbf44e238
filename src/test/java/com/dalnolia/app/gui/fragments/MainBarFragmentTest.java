/*
 * Drives the main screen's bar in a Robolectric run. The test logs in through NewUi, changes two
 * rows in the back office bo, taps the connectivity icon and polls the app's SQLite database until
 * the new values arrive. It then starts by hand the WsService that start-up requested, lists that
 * service as running in the shadow ActivityManager, and broadcasts a connectivity change so the
 * icon is checked again. Once WsClient reports the socket open, the icon must show online. After
 * an idle wait, a second touch must bring a Sync message on the "ws" channel, and with no network
 * the icon must show offline.
 */
package com.dalnolia.app.gui.fragments;

import android.app.ActivityManager;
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
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.WsClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static com.dalnolia.app.gui.activities.NewUi.bo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Touching the connectivity icon syncs what changed in the back office; the icon shows the state. */
@RunWith(RobolectricTestRunner.class)
public class MainBarFragmentTest {

    /**
     * Set only once the test builds the service, so stop() skips destroy when the test failed
     * earlier.
     */
    private ServiceController<WsService> ws;

    @After
    public void stop() {
        // The service ends as on exit, so no socket or running state is left to later tests.
        if (ws != null) ws.destroy();
        // Empties the shadow's running-services list, removing the entry the test registers for
        // WsService.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        // bo is a static field of NewUi and stays null if login never ran.
        if (bo != null) bo.stop();
    }

    /**
     * Returns the first column of the first row; DatabaseUtils.stringForQuery throws
     * SQLiteDoneException when no row matches.
     */
    private static String value(String sql) {
        return DatabaseUtils.stringForQuery(SQLiteDatabaseAdapter.getDatabase(), sql, null);
    }

    private static void touch(ImageView icon, int action) {
        // Sends one event at (5,5) inside the icon, with down time and event time both now; a tap
        // is DOWN followed by UP.
        icon.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    @Test
    public void syncNowBringsChangedRowsAndTheIconShowsTheState() throws Exception {
        MainActivity main = NewUi.main("Anna Visser", "anna1234");
        // Lets the work posted after login run before the icon's drawable is read.
        NewUi.settle(1500);
        ImageView icon = main.findViewById(R.id.connectivity_icon);
        // Online, but the push channel is not open.
        assertEquals(R.drawable.app_ic_connection_error, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // These changes exist only in the back office until the app syncs.
        bo.setValue("WorkOrder", 2, "WorkDescription", "Pump replaced, check pressure");
        bo.setValue("Customer", 1, "Name", "Bakkerij Smit BV");
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        // Polls for up to 20 s in 200 ms steps, stopping once the customer name arrives; the work
        // order row is asserted afterwards, so it must come in with the same sync.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !value("SELECT Name FROM Customer WHERE _id = 1").equals("Bakkerij Smit BV"); ) NewUi.settle(200);
        assertEquals("Pump replaced, check pressure", value("SELECT WorkDescription FROM WorkOrder WHERE _id = 2"));
        assertEquals("Bakkerij Smit BV", value("SELECT Name FROM Customer WHERE _id = 1"));
        // The touch also opens the connectivity help.
        PlanningCalendarFragment calendar = (PlanningCalendarFragment) main.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
        // The bar is a child of the calendar fragment, so its help dialog lives in the bar's own
        // child manager.
        MainBarFragment bar = (MainBarFragment) calendar.getChildFragmentManager().findFragmentById(R.id.fragment_calendar_action_bar);
        assertNotNull(bar.getChildFragmentManager().findFragmentByTag(DialogHelpFragment.class.getName()));

        // The push channel service the start-up asked for, run as Android runs it: it opens the socket and the icon shows online.
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService pops the intent recorded by startService; Robolectric does not run
        // the service, so the test builds it itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WsService.class.getName(), service.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        ws = Robolectric.buildService(WsService.class, service).create().startCommand(0, 1);
        // A started RunningServiceInfo for the same component makes
        // ActivityManager.getRunningServices report the service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = service.getComponent();
        running.started = true;
        running.activeSince = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The broadcast makes the app's connectivity receivers check the state again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits up to 15 s for the socket to open, then another 1.5 s for the icon to redraw.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !WsClient.getIsOpen(); ) NewUi.settle(200);
        NewUi.settle(1500);
        assertEquals(R.drawable.app_ic_connection_online, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Touching the icon also schedules the channel's sanity check: after 10 s without traffic it sends a sync message on it.
        NewUi.settle(11000);
        // Drops earlier messages, so the Sync found next comes after this touch.
        bo.clearReceived();
        touch(icon, MotionEvent.ACTION_DOWN);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && bo.getReceived("Sync").isEmpty(); ) NewUi.settle(200);
        // The first Sync after clearing must have come over the "ws" channel.
        assertEquals("ws", bo.getReceived("Sync").get(0).channel);

        // Offline the icon says so.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the active network info set to null, this broadcast should lead to the offline
        // icon.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NewUi.settle(1500);
        assertEquals(R.drawable.app_ic_connection_offline, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
