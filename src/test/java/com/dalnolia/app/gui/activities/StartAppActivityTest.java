/*
 * Each test begins unlicensed: the back office stub is started, the stored key and license data
 * are cleared, and the license data is reloaded. bridgeOf reaches the activity's JavaScript
 * bridge, so a test can post messages as the sign-up page does. The first test posts a short key,
 * then a valid key with encrypted license data, and checks what is stored. The second test posts a
 * QR connect, types codes into the reader, and checks that the license check is sent and its
 * refusal shown.
 */
package com.dalnolia.app.gui.activities;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.Jobs;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.SimonJsBridge;
import com.dalnolia.app.common.SmartCrypto;
import com.dalnolia.app.gui.barcode.BarcodeController;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** The sign-up page posts a key (and license data) or a QR connect; a scanned key is checked and refused. */
@RunWith(RobolectricTestRunner.class)
public class StartAppActivityTest {
    /**
     * The back office stub gets a new instance before each test and is stopped after it.
     */
    private BackOffice bo;

    @Before
    public void unlicensed() throws Exception {
        bo = Jobs.begin();
        // The key, the data and its date are removed together, and commit writes them
        // synchronously.
        AppPreferences.sharedPreferences().edit().remove("LicenseKey").remove("LicenseData").remove("LicenseDataDate").commit();
        // The cached key is cleared too, before the license data is reloaded from the emptied
        // preferences.
        CacheStore.remove("LicenseKey");
        AppContext.reloadLicenseData();
    }

    @After
    public void stop() { bo.stop(); }

    private static SimonJsBridge bridgeOf(StartAppActivity activity) throws Exception {
        // The bridge is a private field, so reflection is used to reach it.
        Field f = StartAppActivity.class.getDeclaredField("mSimonBridge");
        f.setAccessible(true);
        return (SimonJsBridge) f.get(activity);
    }

    @Test
    public void signUpStoresKeyAndLicenseData() throws Exception {
        StartAppActivity activity = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        SimonJsBridge bridge = bridgeOf(activity);
        // A message without a 16-character key leaves the page open.
        bridge.postMessage("{\"eventSource\":\"Simon.Signup\",\"eventData\":{\"LicenseKey\":\"TOOSHORT\"}}");
        // This lets the posted message be handled before the result is checked.
        Jobs.settle(100);
        assertFalse(activity.isFinishing());
        assertFalse(LicenseManager.getHasLicenseKey());

        // This license data has a trial status, plus the culture and language the test checks
        // after the post.
        JSONObject data = new JSONObject().put("LicenseStatus", "TrialLicense").put("DatabaseServerName", "127.0.0.1")
                .put("CustomerDatabasename", "StandInDb").put("MobileApplicationUrl", "http://127.0.0.1:1").put("WebSocketURL", "")
                .put("EncryptionKey", "").put("RestURL", "").put("SimonSync", "").put("BackOfficeURL", "")
                .put("EmailAddress", "a@b.c").put("CultureInfo", "de-DE").put("TimeZone", "UTC").put("CustomerLanguage", "Dutch");
        // The data is encrypted with SmartCrypto to Base64, the same form the page sends, and the
        // key is 16 characters.
        JSONObject msg = new JSONObject().put("eventSource", "Simon.Signup").put("eventData", new JSONObject()
                .put("LicenseKey", "SIGNUPKEY0000001").put("LicenseData", new SmartCrypto().encryptAsBase64(data.toString())));
        bridge.postMessage(msg.toString());
        Jobs.settle(100);
        // A valid key closes the page, stores the key, marks the license as a trial and copies the
        // culture and language into the preferences.
        assertTrue(activity.isFinishing());
        assertEquals("SIGNUPKEY0000001", LicenseManager.getLicenseKey());
        assertTrue(AppContext.getLicenseData().getIsTrial());
        assertEquals("de-DE", AppPreferences.sharedPreferences().getString(AppPreferences.KeyNames.AppCultureInfo.toString(), ""));
        assertEquals("Dutch", AppPreferences.sharedPreferences().getString(AppPreferences.KeyNames.AppLanguage.toString(), ""));
    }

    @Test
    public void scannedKeyIsCheckedAndTheRefusalShown() throws Exception {
        StartAppActivity activity = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        // For a QR connect the event data is the encrypted marker string itself, not an object.
        String qr = new SmartCrypto().encryptAsBase64("Simon.QRCodeConnect");
        bridgeOf(activity).postMessage(new JSONObject().put("eventSource", "Simon.Signup").put("eventData", qr).toString());
        // The longer wait gives the reader dialog time to be added.
        Jobs.settle(600);
        DialogFragment reader = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BarcodeController.ReaderDialog.class.getName());
        assertNotNull("QR connect opens the reader", reader);
        // The code input is private to the dialog, so it is typed into through reflection.
        Field input = BarcodeController.ReaderDialog.class.getDeclaredField("mCodeInput");
        input.setAccessible(true);
        // A code of the wrong length is skipped; the 16-character one becomes the key.
        ((EditText) input.get(reader)).setText("ABC123 QRSCANNEDKEY0001");
        ((AlertDialog) reader.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The key is stored as soon as the code is accepted, before the license check returns.
        assertEquals("QRSCANNEDKEY0001", LicenseManager.getLicenseKey());
        final StartAppActivity a = activity;
        // This waits up to 10 s for the refusal alert to appear.
        Jobs.until(10000, () -> a.getSupportFragmentManager().findFragmentByTag(DialogAlertFragment.class.getName()) != null);
        DialogAlertFragment alert = (DialogAlertFragment)
                activity.getSupportFragmentManager().findFragmentByTag(DialogAlertFragment.class.getName());
        // The refusal's own text is not kept: the task reports the reloaded (absent) license.
        assertEquals(AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_InvalidLicense), alert.getDialogMessage().getText().toString());
        // The back office received a SimonCheckLicense request that carries the scanned key.
        assertTrue(bo.getReceived("SimonCheckLicense").get(0).body.contains("QRSCANNEDKEY0001"));
        // After a refusal the page stays open.
        assertFalse(activity.isFinishing());
    }
}
