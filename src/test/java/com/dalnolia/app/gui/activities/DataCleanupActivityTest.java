/*
 * The database is seeded with old and recent GPS rows, old Memo rows and three DataCleanup
 * entries. Start-up then runs with its permissions granted until it opens DataCleanupActivity. An
 * observer registered before that activity is built records each progress count. Once it is told
 * the cleanup has finished, the test checks the counts, the rows left undeleted and that the
 * screen closed.
 */
package com.dalnolia.app.gui.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dalnolia.BehindLicense;
import com.dalnolia.app.Jobs;
import com.dalnolia.app.broadcasts.DataCleanupTaskReceiver;
import com.dalnolia.app.broadcasts.IDataCleanupTaskObserver;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.SimonStartUpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start-up opens the forced cleanup, which marks old rows deleted in batches of 50 and closes. */
@RunWith(RobolectricTestRunner.class)
public class DataCleanupActivityTest {
    private BackOffice bo;
    /**
     * The observer is kept in a field so it lives for the whole test.
     */
    private IDataCleanupTaskObserver observer;

    @After
    public void stop() { bo.stop(); }

    /**
     * The column names and values alternate in kv, so it must hold pairs.
     */
    private static void row(SQLiteDatabase db, String table, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        db.insert(table, null, v);
    }

    /**
     * This counts rows whose DeletionDate is still the 1900 value, which marks a row as not
     * deleted; marked rows carry a later date.
     */
    private static long live(SQLiteDatabase db, String table) {
        return android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + table
                + " WHERE DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')", null);
    }

    @Test
    public void startUpRunsTheCleanupInBatches() throws Exception {
        bo = Jobs.begin();
        BehindLicense.startUp();
        SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
        // Old rows fall before the 2020-01-01 cleanup date and are cleaned up, while the kept row
        // falls after it.
        String old = "2019-06-01T00:00:00.000", kept = "2021-06-01T00:00:00.000", none = "1900-01-01T00:00:00.000";
        for (int i = 0; i < 120; i++) row(db, "GPS", "MutationDate", old, "DeletionDate", none);
        row(db, "GPS", "MutationDate", kept, "DeletionDate", none);
        for (int i = 0; i < 3; i++) row(db, "Memo", "MutationDate", old, "DeletionDate", none);
        row(db, "DataCleanup", "TableName", "GPS", "CleanupDate", "2020-01-01T00:00:00.000", "DeletionDate", none);
        row(db, "DataCleanup", "TableName", "Memo", "CleanupDate", "2020-01-01T00:00:00.000", "DeletionDate", none);
        // A table the device does not have is closed without work.
        row(db, "DataCleanup", "TableName", "NoSuchTable", "CleanupDate", "2020-01-01T00:00:00.000", "DeletionDate", none);

        Activity start = Robolectric.buildActivity(SimonStartUpActivity.class).setup().get();
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        shadowOf(start.getApplication()).grantPermissions(asked);
        // The all-zero results mean every permission is granted.
        start.onRequestPermissionsResult(3, asked, new int[asked.length]);
        final Intent[] next = { null };
        // The permission request is started first, without a component.
        Jobs.until(30000, () -> (next[0] = shadowOf(start).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(DataCleanupActivity.class.getName(), next[0].getComponent().getClassName());

        final List<Long> counts = new ArrayList<>();
        final boolean[] finished = { false };
        // The receiver holds its observer weakly: the test keeps it.
        observer = new IDataCleanupTaskObserver() {
            public void onDataCleanupProgress(long rowId, long count) { counts.add(count); }
            public void onDataCleanupFinished() { finished[0] = true; }
        };
        // The receiver is registered before the activity is built, so the first report is not
        // missed.
        new DataCleanupTaskReceiver(observer).registerReceiver(RuntimeEnvironment.getApplication());
        Activity cleanup = Robolectric.buildActivity(DataCleanupActivity.class, next[0]).setup().get();
        Jobs.until(20000, () -> finished[0]);
        // This lets work posted after the finish run before the screen's state is checked.
        Jobs.settle(200);
        // The GPS count drops by 50 with each batch, 120 to 70 to 20 to 0, and Memo's 3 rows go in
        // a single batch.
        assertEquals("[120, 70, 20, 0, 0, 3, 0, 0]", counts.toString());
        // The single row newer than the cleanup date survives.
        assertEquals(1, live(db, "GPS"));
        assertEquals(0, live(db, "Memo"));
        // All three cleanup entries are marked deleted, including the one for the unknown table.
        assertEquals(0, live(db, "DataCleanup"));
        assertTrue(cleanup.isFinishing());
    }
}
