/*
 * Checks license validation with the stored key's license data removed. At start-up,
 * SimonStartUpActivity sends SimonCheckLicense to the back-office stub once permissions are
 * granted; a refusal finishes the activity and leaves no license data. Offline, a retry-or-close
 * dialog is shown and nothing is sent. A recheck posted to the UI handler of a running app ends
 * with the exit flag set, a toast, and DummyActivity started.
 */
package com.dalnolia.app.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.Jobs;
import com.dalnolia.app.gui.SimonStartUpActivity;
import com.dalnolia.simon.gui.dialogs.DummyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A stored key without valid license data is checked at start-up; the recheck of a running app. */
@RunWith(RobolectricTestRunner.class)
public class LicenseValidationAsyncTaskTest {
    private BackOffice bo;

    @Before
    public void keyWithoutLicenseData() throws Exception {
        bo = Jobs.begin();
        // Removing both keys leaves the stored validation key without license data, so validation
        // must ask the back office.
        AppPreferences.sharedPreferences().edit().remove("LicenseData").remove("LicenseDataDate").commit();
        // The in-memory license data is reloaded so it matches the cleared preferences.
        AppContext.reloadLicenseData();
    }

    @After
    public void stop() { bo.stop(); }

    private static Activity started() {
        Activity activity = Robolectric.buildActivity(SimonStartUpActivity.class).setup().get();
        // Grants whatever permissions the activity asked for last, so start-up can go on.
        shadowOf(activity).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        return activity;
    }

    @Test
    public void refusedKeyEndsStartUp() throws Exception {
        final Activity activity = started();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // An int array of zeros means every permission is PERMISSION_GRANTED, since that constant
        // is 0; the request code 3 is passed back as the activity's.
        activity.onRequestPermissionsResult(3, asked, new int[asked.length]);
        Jobs.until(20000, () -> activity.isFinishing());
        // The text after ValidationKey= in the request body is the stored key.
        assertEquals("STANDIN-TESTKEY1", bo.getReceived("SimonCheckLicense").get(0).body.replaceAll(".*ValidationKey=", ""));
        // A refused key stores no license data.
        assertNull(AppContext.getLicenseData());
    }

    @Test
    public void offlineOffersRetryAndClose() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the start-up see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = started();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(3, asked, new int[asked.length]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is retry.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(100);
        // Retry asks again while still offline.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Retrying while offline shows a new dialog instead of reusing the first one.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        // The negative button closes the app.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.until(5000, activity::isFinishing);
        // Offline, no license request is sent at all.
        assertTrue(bo.getReceived("SimonCheckLicense").isEmpty());
    }

    @Test
    public void refusedRecheckExitsTheApp() throws Exception {
        // The flag is cleared so the wait below only passes once the recheck sets it.
        AppContext.goToExit = false;
        AppContext.getUIHandler().sendEmptyMessage(AppContext.WHAT_REFRESH_LICENSE);
        Jobs.until(20000, () -> AppContext.goToExit && ShadowToast.getLatestToast() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Exiting goes through DummyActivity.
        assertEquals(DummyActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(bo.getReceived("SimonCheckLicense").isEmpty());
    }
}
