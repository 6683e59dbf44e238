/*
 * Runs start-up against the back-office stub: MAStartUp is requested, the database structure is
 * created, and an MAStarted message is queued in MASend and sent. The back office's choice of
 * interface is saved in the preferences. With the stub stopped, no structure is created and the
 * last observer event reports the failure.
 */
package com.dalnolia.app.tasks;

import com.dalnolia.BehindLicense;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** The start-up task creates the tables from the back office's structure. */
@RunWith(RobolectricTestRunner.class)
public class MAStartUpAsyncTaskTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void createsTablesAndSyncsRows() throws Exception {
        bo = BehindLicense.begin();
        BehindLicense.startUp();
        assertTrue(MAStartUpAsyncTask.isDatabaseStructureCreated());
        assertFalse(bo.getReceived("MAStartUp").isEmpty());
        // The MAStarted message is queued and sent; the back office's choice of interface is kept.
        assertNotNull(bo.awaitReceived("MAStarted", 20000));
        assertEquals("Yes", AppPreferences.sharedPreferences().getString(AppPreferences.KeyNames.IsOnSimon2Interface.toString(), ""));
        // The MASend table keeps the queued row after sending, so it has at least one row.
        assertTrue(SQLiteDatabaseAdapter.getDatabase().query("MASend", null, null, null, null, null, null).getCount() > 0);
    }

    @Test
    public void unreachableBackOfficeFailsStartUp() throws Exception {
        bo = BehindLicense.begin();
        // Stopping the stub before start-up makes the back office unreachable.
        bo.stop();
        BehindLicense.startUp();
        assertFalse(MAStartUpAsyncTask.isDatabaseStructureCreated());
        // Events are strings of the form sender name, ":failed:", and then the details; the last
        // one must be a failure from the start-up task.
        assertTrue(BehindLicense.events.get(BehindLicense.events.size() - 1).startsWith(MAStartUpAsyncTask.OBSERVER_SENDER_NAME + ":failed:"));
        // Set to null so @After does not stop the stub a second time.
        bo = null;
    }
}
