package com.dalnolia.simon.gui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalnolia.BehindLicense;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.Jobs;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The exit screen's task stops, cleans up and queues MAExit.
 * The exit shuts the app's static MASend executor down for good: NATIVE graphics gives this test
 * a sandbox (and statics) of its own, so later tests in the JVM can still send.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MAExitActivityTest {
    private BackOffice bo;

    @After
    public void stop() { bo.stop(); }

    @Test
    public void exitQueuesMAExitAndSendsTheLogs() throws Exception {
        bo = Jobs.begin();
        BehindLicense.startUp();
        SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
        for (String sent : new String[] { "2024-01-01T10:00:00.000", "2024-01-01T10:01:00.000", DateOp.toDbString(DateOp.EMPTY_DATE) }) {
            ContentValues v = new ContentValues();
            v.put("GPS", "52.1,5.1");
            v.put("SentDate", sent);
            db.insert("GPS", null, v);
        }
        AppPreferences.setLoggedInUserId(2L);
        AppContext.setSimonExitCompleted(false);

        Activity activity = Robolectric.buildActivity(MAExitActivity.class).setup().get();
        // The main looper runs the task's posts at once, as on a device, before the task shuts
        // the MASend executor down.
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        // MAExit is queued; its send races with the executor's shutdown a few ms later.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "MASend", "Message LIKE ?", new String[] { "%MAExit%" }));
        // Only the unsent GPS position stays.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "GPS"));
        assertEquals(0L, AppPreferences.getLoggedInUserId());
        assertTrue(AppContext.getSimonExitCompleted());
        assertTrue(AppContext.goToExit);
    }
}
