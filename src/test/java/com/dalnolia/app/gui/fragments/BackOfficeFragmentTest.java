/*
 * Logs Carla Jansen in on the newer interface and checks the Office WebView. The page loads the
 * back-office URL with the stored token as the SimonSmartToken query parameter, and the token
 * decrypts to her user name. The test then reports a load error through the WebView's own client
 * and checks the failure dialog, whose negative Switch button moves the tab bar to position 1.
 */
package com.dalnolia.app.gui.fragments;

import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.SmartCrypto;
import com.dalnolia.app.common.SmartToken;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.activities.NewUi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.dalnolia.app.gui.activities.NewUi.bo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Office tab opens the back-office web app with the logged-in user's token. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeFragmentTest {

    /**
     * bo is the static shared through NewUi, stopped after each test.
     */
    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void opensTheBackOfficeWithTheTokenAndOffersRetryOrSwitch() throws Exception {
        MainActivity main = NewUi.main("Carla Jansen", "carla1234");
        NewUi.settle(500);
        WebView web = main.findViewById(R.id.webSimon);
        String token = SmartToken.readToken();
        // The token is Base64, which can hold '+', '/' and '=', so Uri.encode must escape it for
        // the URL to match.
        assertEquals(bo.getBackOfficeUrl() + "?SimonSmartToken=" + Uri.encode(token), shadowOf(web).getLastLoadedUrl());
        assertTrue(new SmartCrypto().decryptFromBase64(token).contains("\"UserName\":\"Carla Jansen\""));

        // The page fails to load as the WebView reports it: Retry or, for a license manager, switch tab.
        shadowOf(web).getWebViewClient().onReceivedError(web, 503, "Service Unavailable", web.getUrl());
        // Calling onReceivedError on the client the fragment installed makes the app's own handler
        // build the dialog that getLatestDialog returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_SimonError_Message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_ButtonSwitch), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        NewUi.settle(200);
        // After Switch and a settle, the second tab is selected.
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabBar)).getSelectedTabPosition());
    }
}
