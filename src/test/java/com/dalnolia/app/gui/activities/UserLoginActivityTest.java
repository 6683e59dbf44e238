package com.dalnolia.app.gui.activities;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.SmartCrypto;
import com.dalnolia.app.common.SmartToken;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.dalnolia.app.gui.activities.NewUi.bo;
import static org.junit.Assert.*;

/** Jobs 7 and 8: logging in on the newer interface, and the user list downloaded when none is stored. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

    @After
    public void stop() { if (bo != null) bo.stop(); }

    private static DialogAlertFragment alert(UserLoginActivity login) {
        return (DialogAlertFragment) login.getSupportFragmentManager().findFragmentByTag(DialogAlertFragment.class.getName());
    }

    @Test
    public void rightPasswordLogsInAndOpensTheMainScreen() throws Exception {
        UserLoginActivity login = NewUi.startApp();
        NewUi.awaitSync();

        // A user without a license this year is told so and never asked for a password.
        NewUi.logIn(login, "Dirk Bos", null);
        assertEquals(AppPreferences.getTranslation(R.string.App_Login_NoLicense_Title), alert(login).getDialogTitle().getText().toString());
        assertNull(login.getSupportFragmentManager().findFragmentByTag(DialogAlertFragment.class.getSimpleName()));
        alert(login).getDialogNegativeButton().performClick();

        // An empty and a wrong password get the alert; nobody is logged in.
        for (String wrong : new String[] { "", "bram1234" }) {
            NewUi.logIn(login, "Anna Visser", wrong);
            assertEquals(AppPreferences.getTranslation(R.string.App_Login_InvalidPassword), alert(login).getDialogMessage().getText().toString());
            assertEquals(0, AppPreferences.getLoggedInUserId());
            alert(login).getDialogPositiveButton().performClick();
            NewUi.settle(100);
        }
        assertFalse(login.isFinishing());

        NewUi.logIn(login, "Anna Visser", "anna1234");
        assertEquals(1, AppPreferences.getLoggedInUserId());
        assertTrue(new SmartCrypto().decryptFromBase64(SmartToken.readToken()).contains("\"UserName\":\"Anna Visser\""));
        String logon = bo.awaitReceived("PlanningResult", 10000).body;
        assertTrue(logon, logon.contains("<Action>Logon</Action>") && logon.contains("<UserId>1</UserId>"));
        assertTrue(login.isFinishing());
        // The start-up screen comes back to the front and opens the main screen.
        NewUi.start.resume();
        assertNotNull(NewUi.next(MainActivity.class));
    }

    @Test
    public void emptyUserListIsDownloaded() throws Exception {
        NewUi.startApp();
        NewUi.awaitSync();
        SQLiteDatabaseAdapter.getDatabase().delete("User", null, null);
        // A token the back office no longer knows is refused: the app logs in again and retries once.
        AppPreferences.updateSharedPreferences("restToken", "expired-token");
        bo.clearReceived();

        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        NewUi.settle(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, bo.getReceived("/user/list").size());
        assertEquals(1, bo.getReceived("/login").size());
        RecyclerView list = login.findViewById(R.id.loginUserList);
        assertEquals(4, list.getChildCount());
        assertEquals("Carla Jansen", ((TextView) list.getChildAt(2).findViewById(R.id.loginUserName)).getText().toString());
        NewUi.logIn(login, "Bram de Wit", "bram1234");
        assertEquals(2, AppPreferences.getLoggedInUserId());

        // Without the back office the download fails: Retry tries again, Close leaves the app.
        bo.stop();
        SQLiteDatabaseAdapter.getDatabase().delete("User", null, null);
        login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        NewUi.settle(1500);
        assertEquals(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonRetry), alert(login).getDialogPositiveButton().getText().toString());
        alert(login).getDialogPositiveButton().performClick();
        NewUi.settle(1500);
        alert(login).getDialogNegativeButton().performClick();
        assertTrue(AppContext.goToExit);
        assertTrue(login.isFinishing());
    }
}
