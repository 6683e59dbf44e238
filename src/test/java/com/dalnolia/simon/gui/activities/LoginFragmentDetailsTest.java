/*
 * Goes from the home screen's Logon to the user list and picks a user, which opens the password
 * screen. logon() enters a password, clicks the enter button and returns OldInterface.next for the
 * details screen. The right password finishes that screen without starting anything, and the login
 * screen, once restarted, opens the planning calendar and sends Logon. Wrong passwords raise a
 * toast and the counter, and a further attempt after three shows a dialog.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older login, from the home screen's Logon button through the user list to the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentDetailsTest {
    @After
    public void stop() { OldInterface.bo.stop(); }

    /**
     * Returns the next activity the details screen starts within 500 ms. Both tests expect null,
     * because the details screen only finishes or stays.
     */
    private static Intent logon(LoginDetailsActivity details, String password) throws Exception {
        ((EditText) details.findViewById(R.id.passwordEditText)).setText(password);
        details.findViewById(R.id.enterPasswordButton).performClick();
        return OldInterface.next(details, 500);
    }

    @Test
    public void rightPasswordOpensTheCalendarAndSendsLogon() throws Exception {
        OldInterface.toLogin();
        LoginDetailsActivity details = OldInterface.pick("Bram de Wit");
        assertNull(logon(details, "bram1234"));
        assertTrue(details.isFinishing());
        // The login screen goes on to the calendar only after it is restarted and resumed, as
        // happens when the details screen closes.
        OldInterface.login.restart().resume();
        Intent next = OldInterface.next(OldInterface.login.get(), 500);
        assertEquals(PlanningCalendarActivity.class.getName(), next.getComponent().getClassName());
        // Bram de Wit is user 2.
        assertEquals(2L, AppPreferences.getLoggedInUserId());
        assertTrue(OldInterface.received("PlanningResult", "Logon"));
    }

    @Test
    public void anUnlicensedUserIsWarnedAndWrongPasswordsBlockAfterTheThird() throws Exception {
        OldInterface.toLogin();
        // pick returns no details screen for this user, and a dialog is shown in its place.
        assertNull(OldInterface.pick("Dirk Bos"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LoginDetailsActivity details = OldInterface.pick("Anna Visser");
        // The counter is stored in the shared preferences, so it is reset to 0 before the three
        // failures are counted.
        AppPreferences.updateSharedPreferences("wrongPasswordCounter", 0);
        // The three wrong entries: empty, a near miss and another user's password. Each one shows
        // the same toast.
        for (String wrong : new String[] { "", "anna", "bram1234" }) {
            assertNull(logon(details, wrong));
            assertEquals("Wrong Password!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0L, AppPreferences.getLoggedInUserId());
        assertEquals(3, AppPreferences.sharedPreferences().getInt("wrongPasswordCounter", 0));
        Dialog before = ShadowDialog.getLatestDialog();
        // The fourth attempt, after three wrong ones, shows a new dialog and leaves no user logged
        // on.
        logon(details, "Anna1234");
        Dialog blocking = ShadowDialog.getLatestDialog();
        assertTrue(blocking != before && blocking.isShowing());
        assertEquals(0L, AppPreferences.getLoggedInUserId());
    }
}
