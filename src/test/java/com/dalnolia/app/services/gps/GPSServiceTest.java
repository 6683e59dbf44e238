/*
 * Feeds simulated fixes through the shadowed LocationManager to a started GPSService and checks
 * what lands in the GPS table. The settings are synced from the back-office stub first so that the
 * service stores and sends fixes at once. Sent fixes leave no unsent rows behind. A second test
 * calls GPSOp directly to check that marking rows sent uses the time the message was composed.
 */
package com.dalnolia.app.services.gps;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.dalnolia.app.Jobs;
import com.dalnolia.app.dao.GPSOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.SurveySetup;
import com.dalnolia.app.tasks.SyncDataTaskTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Fixes of the device's location manager are stored (a move under the minimum is not) and sent as GPSInformation. */
@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {
    private BackOffice bo;
    /**
     * Controller of the service under test, destroyed before the stub stops.
     */
    private ServiceController<GPSService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        if (bo != null) bo.stop();
    }

    private static Location fix(double lat, double lon) {
        // Each fix has accuracy 8 m and the current time, so the fixes differ only in position.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void storesFixesAndSendsThem() throws Exception {
        bo = SurveySetup.begin();
        // An interval of zero seconds does not hold back fixes that arrive quickly after each
        // other.
        bo.setValue("GeneralSettings", 1, "GPSIntervalSeconds", "0");
        bo.setValue("GeneralSettings", 1, "GpsAntennaOnButNoPositionReceivedTimeOut", "2");
        // With zero seconds, stored positions are due to send straight away.
        bo.setValue("GeneralSettings", 1, "GPSSentUnsentPositionsOlderSeconds", "0");
        // Syncing loads the changed settings into the local tables before the service starts.
        SyncDataTaskTest.sync();
        // Location permissions must be granted before the service asks for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = GPSService.getLocationMananger();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bo.clearReceived();
        // Creates the service and passes a start command with flags 0 and start id 1.
        service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        shadowOf(lm).simulateLocation(fix(52.0907, 5.1214));
        shadowOf(lm).simulateLocation(fix(52.0908, 5.1214)); // 11 m on: under the 50 m minimum
        // This fix is several kilometres from the first, so it is stored.
        shadowOf(lm).simulateLocation(fix(52.1561, 5.3878));
        SurveySetup.settle(200);
        // Two rows: the first fix and the far one.
        assertEquals(2, SQLiteDatabaseAdapter.countTableRows("GPS"));
        // Waits up to 20 seconds for the sender to post the positions.
        Jobs.until(20000, () -> !bo.getReceived("GPSInformation").isEmpty());
        String sent = bo.getReceived("GPSInformation").get(0).body;
        // Positions are written as POINT(longitude latitude) with seven decimals each.
        assertTrue(sent, sent.contains("POINT(5.1214000 52.0907000)") && sent.contains("POINT(5.3878000 52.1561000)"));
        // Every sent row is marked sent, so no unsent row ids remain.
        assertTrue(GPSOp.getRowIdList().isEmpty());
    }

    @Test
    public void aFixSavedAfterTheSendWasComposedStaysUnsent() throws Exception {
        bo = SurveySetup.begin();
        // Sleeping 5 ms on both sides of composedAt gives the first row an earlier time and the
        // second a later one.
        GPSOp.insertRowInGPSTable(fix(52.0907, 5.1214));
        Thread.sleep(5);
        java.util.Date composedAt = new java.util.Date();
        Thread.sleep(5);
        GPSOp.insertRowInGPSTable(fix(52.1561, 5.3878));
        // Only rows saved up to composedAt are marked sent.
        GPSOp.markSentRowsFromGPSTable(composedAt);
        assertEquals(1, GPSOp.getRowIdList().size());
        // The unsent row left over is the later fix.
        assertEquals("POINT(5.3878000 52.1561000)", GPSOp.getLastGPSRow().getGPS());
    }
}
