/*
 * Starts the app through OldInterface.start(), which leads to HomeActivity. The first test clears
 * the alarms and started services, then checks that the home screen starts WsService and
 * GPSService and schedules an alarm. Logon then leads to the login, and back leads to
 * MAExitActivity. The second test checks that back with a user logged on asks first and sends a
 * Logoff, and that back in debug mode asks about a database cleanup.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.services.gps.GPSService;
import com.dalnolia.simon.gui.MAExitActivity;
import com.dalnolia.simon.gui.dialogs.AskLogoffWarningDialogActivity;
import com.dalnolia.simon.gui.dialogs.CleanupDialogActivity;
import com.dalnolia.simon.ws.WsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start leads to the older home screen, which starts the services; Logon leads to the login, back to the exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @After
    public void stop() { OldInterface.bo.stop(); }

    @Test
    public void startsServicesThenLogonOrExit() throws Exception {
        Intent intent = OldInterface.start();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        // Alarms and started services left over from start() are dropped, so the checks below only
        // see what HomeActivity itself starts.
        shadowOf(alarms).getScheduledAlarms().clear();
        // Each call takes one service off the list, so the empty loop drains it.
        while (shadowOf(app).getNextStartedService() != null) { }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        List<String> services = new ArrayList<>();
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) services.add(s.getComponent().getClassName());
        assertTrue(services.toString(), services.contains(WsService.class.getName()) && services.contains(GPSService.class.getName()));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("1.0", ((TextView) home.findViewById(R.id.code)).getText().toString());

        home.findViewById(R.id.ibLogon).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With no user logged on, back goes straight to the exit screen and sets goToExit.
        home.onBackPressed();
        assertEquals(MAExitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppContext.goToExit);
    }

    /** Back with a user logged on asks before the logoff; in debug mode, whether to clean up the database. */
    @Test
    public void backAsksBeforeLogoffOrCleanup() throws Exception {
        Intent intent = OldInterface.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // User id 1 is logged on before back is pressed, so the logoff warning is shown and not
        // the exit.
        AppPreferences.setLoggedInUserId(1L);
        home.onBackPressed();
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(AskLogoffWarningDialogActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(AskLogoffWarningDialogActivity.class, ask).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OldInterface.settle(200);
        assertTrue(AppContext.goToExit);
        // The logoff is sent to the back office as a PlanningResult carrying the Logoff action.
        assertTrue(OldInterface.received("PlanningResult", "<Action>Logoff</Action>"));

        AppContext.goToExit = false;
        AppPreferences.setLoggedInUserId(0L);
        // The debug log level makes back offer the cleanup.
        LogHelper.SetDebugLogLevel(true);
        home.onBackPressed();
        Intent cleanup = shadowOf(home).getNextStartedActivity();
        assertEquals(CleanupDialogActivity.class.getName(), cleanup.getComponent().getClassName());
        CleanupDialogActivity dialog = Robolectric.buildActivity(CleanupDialogActivity.class, cleanup).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        OldInterface.settle(200);
        // Reset before the asserts, so a failing assert does not leave debug logging on for later
        // tests.
        LogHelper.SetDebugLogLevel(false);
        assertFalse(AppContext.performDatabaseCleanup);
        assertEquals(MAExitActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }
}
