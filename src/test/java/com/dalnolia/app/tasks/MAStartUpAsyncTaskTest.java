package com.dalnolia.app.tasks;

import com.dalnolia.BehindLicense;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** Job 4: the start-up task creates the tables from the back office's structure. */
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
    }
}
