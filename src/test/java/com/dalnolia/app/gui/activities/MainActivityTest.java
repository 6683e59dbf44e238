package com.dalnolia.app.gui.activities;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.gui.fragments.BackOfficeFragment;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dalnolia.app.gui.activities.NewUi.bo;
import static org.junit.Assert.*;

/** Job 9: the main screen opens the Office or In-the-field tab by the user's role; a tab switch syncs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void stop() { if (bo != null) bo.stop(); }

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
}
