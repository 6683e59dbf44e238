/*
 * Checks the automatic logoff. With the no-activity limit at 1 minute, an alarm run right after a
 * touch leaves the app running. An alarm run with the last touch 61 seconds back sets goToExit,
 * starts DummyActivity and sends a PlanningResult saying why. alarm() stands in for the alarm
 * firing: it takes the saved Intent from the next scheduled alarm and runs AutoLogoffService with
 * it.
 */
package com.dalnolia.gui.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.Jobs;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.SurveySetup;
import com.dalnolia.app.tasks.SyncDataTaskTest;
import com.dalnolia.simon.gui.dialogs.DummyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The repeating alarm's run logs off after the configured inactivity, not before. */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoffServiceTest {
    private BackOffice bo;

    @After
    public void stop() {
        // The service and the exit flags are static, so each is reset here to keep them from
        // leaking into later tests in the same JVM.
        AutoLogoffService.stop();
        AppContext.goToExit = AppContext.inactivityExit = false;
        if (bo != null) bo.stop();
    }

    private void alarm() throws Exception {
        AlarmManager am = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        // Robolectric does not fire alarms by itself, so the Intent is taken from the next
        // scheduled alarm's PendingIntent and the service is started with it by hand.
        Intent run = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(AutoLogoffService.class, run).create().startCommand(0, 1);
        SurveySetup.settle(1000);
    }

    @Test
    public void logsOffOnlyAfterInactivity() throws Exception {
        bo = SurveySetup.begin();
        bo.setValue("GeneralSettings", 1, "MANoActivityMinutesWhenAutomaticExitApplication", "1");
        SyncDataTaskTest.sync();
        // Messages from the sync are dropped here, so the PlanningResult read at the end can only
        // come from the logoff.
        bo.clearReceived();
        AutoLogoffService.start();
        AutoLogoffService.setTouchTimestamp();
        alarm();
        assertFalse("touched just now", AppContext.goToExit);

        // The touch time is kept in seconds. 61 seconds back is one second past the 1-minute limit
        // set above, so this run must log off.
        CacheStore.set("AUTOLOGOFF_LAST_TOUCH", System.currentTimeMillis() / 1000 - 61);
        alarm();
        assertTrue(AppContext.goToExit);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), next.getComponent().getClassName());
        // The logoff message is sent in the background, so the test polls for up to 10000 ms
        // before reading it.
        Jobs.until(10000, () -> !bo.getReceived("PlanningResult").isEmpty());
        assertTrue(bo.getReceived("PlanningResult").get(0).body.contains("Autologoff due to no activity"));
    }
}
