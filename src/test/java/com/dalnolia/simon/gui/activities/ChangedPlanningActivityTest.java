/*
 * Moves planning 1's start and planning 2's end at the back office and syncs. It then expects one
 * notification whose tap opens the changed-planning screen listing both plannings. Confirm stays
 * disabled until each row is checked. Confirming finishes the screen and sends an UpdateTable with
 * the acceptance.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.services.NotificationHandler;
import com.dalnolia.app.tasks.SyncDataTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Plannings the back office moved raise a notice; checking each and confirming sends them accepted. */
@RunWith(RobolectricTestRunner.class)
public class ChangedPlanningActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void movedPlanningsNotifiedCheckedAndAccepted() throws Exception {
        bo = begin(1);
        NotificationHandler.initNotificationHandler(); // as the login does
        // The first UpdateTable is awaited and then cleared, so the await at the end only sees the
        // one the confirmation sends.
        assertNotNull(bo.awaitReceived("UpdateTable", 10000));
        bo.clearReceived();
        // A time 45 minutes ahead, in the same text form the database dates use.
        String later = LocalDateTime.now().plusMinutes(45).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        bo.setValue("Planning", 1, "PlannedStart", later);
        // Replaces the hour with 23 on the same day, so "…T14:30:00.000" becomes "…T23:30:00.000".
        bo.setValue("Planning", 2, "PlannedEnd", later.replaceFirst("T\\d\\d", "T23"));
        SyncDataTask.executeTask();
        settle(500);
        // Polls for up to 30000 ms while a weak cache entry keyed by SyncDataTask's class name is
        // present.
        long end = System.currentTimeMillis() + 30000;
        while (CacheStore.getWeak(SyncDataTask.class.getName(), null) != null && System.currentTimeMillis() < end) settle(100);

        NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both moved plannings give a single notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChangedPlanningActivity.class.getName(), tap.getComponent().getClassName());

        ChangedPlanningActivity a = Robolectric.buildActivity(ChangedPlanningActivity.class, tap).setup().get();
        ListView lv = ((ChangedPlanningFragmentList) a.getSupportFragmentManager().findFragmentById(R.id.fragList)).getListView();
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // One of the two rows is checked, so Confirm must still be disabled.
        assertFalse("one planning still unchecked", a.findViewById(R.id.ibConfirm).isEnabled());
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        assertTrue(a.findViewById(R.id.ibConfirm).isEnabled());
        a.findViewById(R.id.ibConfirm).performClick();
        assertTrue(a.isFinishing());
        String sent = bo.awaitReceived("UpdateTable", 10000).body;
        assertTrue(sent, sent.contains("UserIdAccepted"));
        // The dates compare as text. The yyyy-MM-dd prefix makes text order match date order, so
        // DateAccepted is no earlier than the day of the new time.
        assertTrue(bo.getRow("Planning", 2).get("DateAccepted").compareTo(later.substring(0, 10)) >= 0);
    }
}
