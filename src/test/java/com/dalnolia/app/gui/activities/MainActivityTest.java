package com.dalnolia.app.gui.activities;

import android.database.DatabaseUtils;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.app.gui.fragments.BackOfficeFragment;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sun.misc.Unsafe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dalnolia.app.gui.activities.NewUi.bo;
import static org.junit.Assert.*;

/** The main screen opens the Office or In-the-field tab by the user's role; a tab switch syncs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void stop() throws Exception {
        if (bo != null) bo.stop();
        // The exit shuts the send queue's (final) executor down for good, as the process then ends; later tests in this JVM need it.
        Field executor = MASendAsyncTask.class.getDeclaredField("MASendExecutor");
        executor.setAccessible(true);
        if (((ExecutorService) executor.get(null)).isShutdown()) {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Unsafe unsafe = (Unsafe) f.get(null);
            unsafe.putObject(unsafe.staticFieldBase(executor), unsafe.staticFieldOffset(executor), Executors.newSingleThreadExecutor());
        }
    }

    private static MainActivity loggedIn(String user, String password) throws Exception {
        NewUi.logIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), user, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment office(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.app_web_view_fragment_container);
    }

    @Test
    public void tabByRole() throws Exception {
        // Anna: a mobile user whose menu authorization does not allow executing the office page.
        MainActivity main = NewUi.main("Anna Visser", "anna1234");
        TabLayout tabs = main.findViewById(R.id.tabBar);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.GONE, tabs.getVisibility());
        assertNull(office(main));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG") instanceof PlanningCalendarFragment);

        // Bram: a mobile user allowed the office page gets both tabs, In-the-field first.
        main = loggedIn("Bram de Wit", "bram1234");
        tabs = main.findViewById(R.id.tabBar);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(office(main) instanceof BackOfficeFragment);
        assertEquals(View.GONE, main.findViewById(R.id.app_web_view_fragment_container).getVisibility());

        // Switching tabs shows the office and starts a sync.
        NewUi.settle(1000);
        bo.clearReceived();
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_web_view_fragment_container).getVisibility());
        assertNotNull(bo.awaitReceived("SyncData", 5000));

        // Carla: the license manager after a quick start-up opens on the office tab.
        main = loggedIn("Carla Jansen", "carla1234");
        tabs = main.findViewById(R.id.tabBar);
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(office(main) instanceof BackOfficeFragment);
    }

    @Test
    public void backOnTheCalendarLogsOffAndExits() throws Exception {
        MainActivity main = NewUi.main("Bram de Wit", "bram1234");
        NewUi.settle(500);
        bo.clearReceived();
        main.onBackPressed();
        NewUi.settle(200);
        Fragment calendar = main.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
        DialogAlertFragment confirm = (DialogAlertFragment) calendar.getChildFragmentManager().findFragmentByTag(DialogAlertFragment.class.getName());
        assertEquals(AppPreferences.getTranslation(R.string.App_PlanningCalendarFragment_ExitDialog_Title), confirm.getDialogTitle().getText().toString());
        confirm.getDialogPositiveButton().performClick();
        NewUi.settle(300);
        assertTrue(main.isFinishing());

        // The start-up screen comes back and shuts the app down.
        NewUi.start.resume();
        String logoff = bo.awaitReceived("PlanningResult", 10000).body;
        assertTrue(logoff, logoff.contains("<Action>Logoff</Action>") && logoff.contains("<UserId>2</UserId>"));
        for (long end = System.currentTimeMillis() + 30000; AppContext.getSimonIsRunning() && System.currentTimeMillis() < end; ) NewUi.settle(100);
        assertFalse(AppContext.getSimonIsRunning());
        assertTrue(AppContext.getSimonExitCompleted());
        assertEquals(0, AppPreferences.getLoggedInUserId());
        // The exit command waits in the queue for the next start.
        assertEquals(1, DatabaseUtils.longForQuery(SQLiteDatabaseAdapter.getDatabase(), "SELECT COUNT(*) FROM MASend WHERE Message LIKE ?", new String[] { "%<MessageType>MAExit</MessageType>%" }));
    }
}
