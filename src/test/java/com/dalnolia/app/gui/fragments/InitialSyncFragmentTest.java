/*
 * Starts the app and waits for LicenseInfo rows. It then stops the start-up sync half way and
 * waits until SyncData requests stop arriving, so MAHelp is empty when Anna Visser logs in.
 * MainActivity then shows InitialSyncFragment. With no active network, a connectivity broadcast
 * brings the internet-required toast. Restoring the network and broadcasting again lets the sync
 * run until the calendar replaces it. Along the way the test keeps the largest table count shown
 * in the sync list.
 */
package com.dalnolia.app.gui.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.activities.NewUi;
import com.dalnolia.app.gui.activities.UserLoginActivity;
import com.dalnolia.app.tasks.SyncDataTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import static com.dalnolia.app.gui.activities.NewUi.bo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** While the help table is empty the main screen shows the initial sync, then the calendar. */
@RunWith(RobolectricTestRunner.class)
public class InitialSyncFragmentTest {

    /**
     * Stops the back office shared through NewUi.
     */
    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void syncsUntilTheHelpArrivesThenShowsTheCalendar() throws Exception {
        UserLoginActivity login = NewUi.startApp();
        NewUi.awaitRows("LicenseInfo");
        // The sync of the start-up stops half way.
        SyncDataTask.stopTask();
        // n starts at -1 so the first pass runs, and the loop ends after a one-second settle that
        // brings no new SyncData request. For example, counts of 3, 5 and 5 take two settles and
        // then stop.
        for (int n = -1; n != bo.getReceived("SyncData").size(); ) {
            n = bo.getReceived("SyncData").size();
            NewUi.settle(1000);
        }
        assertEquals(0, SQLiteDatabaseAdapter.countTableRows("MAHelp"));
        NewUi.logIn(login, "Anna Visser", "anna1234");

        // Offline the screen waits and says a connection is needed; back online it syncs.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = shadowOf(cm);
        // The live network info is saved so it can be restored. Setting null makes
        // getActiveNetworkInfo report no network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        net.setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While MAHelp is empty, the main tag holds InitialSyncFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG") instanceof InitialSyncFragment);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NewUi.settle(300);
        assertEquals(AppPreferences.getTranslation(R.string.App_Startup_InitialSync_InternetRequired), ShadowToast.getTextOfLatestToast());
        net.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Fragment shown = null;
        int tablesListed = 0;
        // Polls for up to 60 s, settling 200 ms between checks, until the calendar is shown. The
        // sync list vanishes once replaced, so only its largest count is kept.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !(shown instanceof PlanningCalendarFragment); NewUi.settle(200)) {
            shown = main.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
            RecyclerView list = main.findViewById(R.id.initialSyncList);
            if (list != null) tablesListed = Math.max(tablesListed, list.getAdapter().getItemCount());
        }
        assertTrue(shown instanceof PlanningCalendarFragment);
        assertTrue(SQLiteDatabaseAdapter.countTableRows("MAHelp") > 0);
        // More than 10 tables must have been listed at some point during the sync.
        assertTrue("tables listed: " + tablesListed, tablesListed > 10);
    }
}
