/*
 * Changes rows in the back-office stub, runs SyncDataTask, and checks the local Customer and Item
 * tables. The static sync helper is also used by the other tests to load changed settings. A
 * LocalBroadcastManager receiver records the table name each broadcast carries, so the test can
 * check that both changed tables were announced.
 */
package com.dalnolia.app.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.SurveySetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** Rows the back office changed, added and deleted land in the local tables, and the table is announced. */
@RunWith(RobolectricTestRunner.class)
public class SyncDataTaskTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    public static void sync() throws Exception {
        // Starts the task, then waits while a weak cache entry under the task's class name exists,
        // for at most 30 seconds in 100 ms steps.
        SyncDataTask.executeTask();
        SurveySetup.settle(300);
        long end = System.currentTimeMillis() + 30000;
        while (CacheStore.getWeak(SyncDataTask.class.getName(), null) != null && System.currentTimeMillis() < end) SurveySetup.settle(100);
    }

    @Test
    public void changedAddedAndDeletedRowsLandLocally() throws Exception {
        bo = SurveySetup.begin();
        final List<String> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { announced.add(i.getStringExtra(SyncDataTask.BROADCAST_INTENT_EXTENDED_DATA_TABLE_NAME)); }
        }, new IntentFilter(SyncDataTask.BROADCAST_INTENT_ACTION_NAME));
        bo.setValue("Customer", 1, "Name", "Bakkerij Smit en Zn");
        // Row id 0 adds a new row; the returned id is used below to read it locally.
        long added = bo.setValue("Customer", 0, "Name", "Garage Noord");
        // The deletion time is written with milliseconds, in the format of the back-office rows.
        bo.setValue("Customer", 2, "DeletionDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
        bo.setValue("Item", 1, "Description", "Seal 40 mm");
        sync();
        assertEquals("Bakkerij Smit en Zn", CustomerOp.getRow(1).getName());
        assertEquals("Garage Noord", CustomerOp.getRow(added).getName());
        // Customer 2 has no DeletionDate before 1925 left, so the sync set its deletion date.
        assertEquals(0, SQLiteDatabaseAdapter.countTableRows("Customer", "_id = 2 AND DATETIME(DeletionDate) < DATETIME('1925-01-01')"));
        assertEquals(1, SQLiteDatabaseAdapter.countTableRows("Item", "_id = 1 AND Description = 'Seal 40 mm'"));
        // The broadcast for each changed table carries that table's name as an extra.
        assertTrue(announced.toString(), announced.contains("Customer") && announced.contains("Item"));
    }
}
