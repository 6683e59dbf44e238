package com.dalnolia.simon.ws;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.SurveySetup;
import com.dalnolia.util.WsClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** The push channel opens, is confirmed, syncs on a SyncRequest and reconnects after a Disconnect. */
@RunWith(RobolectricTestRunner.class)
public class WsServiceTest {
    private BackOffice bo;
    private ServiceController<WsService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        if (bo != null) bo.stop();
    }

    private static void until(long ms, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    @Test
    public void connectsSyncsOnRequestAndReconnects() throws Exception {
        bo = SurveySetup.begin();
        bo.clearReceived();
        service = Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        AppContext.getContext().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(30000, WsClient::getIsOpen);
        until(10000, () -> bo.getReceived("Sync").size() == 1);
        bo.setValue("Customer", 1, "Name", "Bakkerij Smit en Zn");
        until(30000, () -> "Bakkerij Smit en Zn".equals(CustomerOp.getRow(1).getName()));
        assertEquals("the SyncRequest is confirmed", 1, bo.getReceived("Confirmation").size());
        assertTrue(WsService.getLastContact().after(com.dalnolia.app.dao.DateOp.EMPTY_DATE));
        assertEquals(1, bo.sendDisconnect());
        until(10000, () -> !WsClient.getIsOpen());
        until(30000, WsClient::getIsOpen);
        until(10000, () -> bo.getReceived("Sync").size() == 3);
    }
}
