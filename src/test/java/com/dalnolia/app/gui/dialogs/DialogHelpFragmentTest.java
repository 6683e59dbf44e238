/*
 * Checks the dialogs reached from the calendar's main bar, on a 400 by 900 dp screen with user 1
 * logged in. The settings icon opens DialogHelpFragment with a help list, whose second entry
 * starts a view intent. The same dialog embeds a colleagues controller that lists other users'
 * planning and opens one work order read-only. A touch on the connectivity icon opens the same
 * dialog class without the help list, showing the license key and the Android version. Each test
 * starts with mainBar, and LoggedIn.end closes the screen and the back office afterwards.
 */
package com.dalnolia.app.gui.dialogs;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.fragments.LoggedIn;
import com.dalnolia.app.gui.fragments.MainBarFragment;
import com.dalnolia.app.gui.fragments.PlanningColleaguesControllerFragment;
import com.dalnolia.app.gui.fragments.PlanningColleaguesListFragment;
import com.dalnolia.app.gui.fragments.PlanningDetailsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 and 18: from the calendar's help icon, the help videos and the colleagues' planning; About from the connectivity icon. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DialogHelpFragmentTest {
    /**
     * Set by mainBar and handed to LoggedIn.end after each test.
     */
    private BackOffice bo;

    @After
    public void stop() { LoggedIn.end(bo); }

    /**
     * Logs in user 1, opens MainActivity and returns the bar nested in the child fragment manager
     * of the calendar fragment.
     */
    private MainBarFragment mainBar() throws Exception {
        bo = LoggedIn.begin(1);
        MainActivity activity = LoggedIn.main();
        Fragment calendar = activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
        return (MainBarFragment) calendar.getChildFragmentManager().findFragmentById(R.id.fragment_calendar_action_bar);
    }

    /**
     * The dialog lives in the host's child fragment manager under its full class name; the result
     * is null when it is not shown.
     */
    private static DialogHelpFragment help(Fragment host) {
        return (DialogHelpFragment) host.getChildFragmentManager().findFragmentByTag(DialogHelpFragment.class.getName());
    }

    @Test
    public void helpVideosAndColleaguesPlanning() throws Exception {
        MainBarFragment bar = mainBar();
        bar.getView().findViewById(R.id.menu_settings_icon).performClick();
        LoggedIn.settle(500);
        DialogHelpFragment help = help(bar);
        ViewGroup videos = help.getView().findViewById(R.id.helpDialogHelpLayout);
        assertEquals(View.VISIBLE, videos.getVisibility());
        // There are two help entries, and the one at index 1 starts an ACTION_VIEW intent with
        // that data string.
        assertEquals(2, videos.getChildCount());
        videos.getChildAt(1).performClick();
        Intent video = shadowOf(bar.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube://help", video.getDataString());

        // colleagues: Bram's planning of today, not the user's own; a tap shows it read-only
        PlanningColleaguesControllerFragment colleagues = (PlanningColleaguesControllerFragment) help.getChildFragmentManager().findFragmentById(R.id.optionalFragment);
        // Loading the colleagues' planning takes time, so the test settles before it looks up the
        // dialog tagged "PlanningColleagues".
        colleagues.getView().findViewById(R.id.colleaguePlanning).performClick();
        LoggedIn.settle(1500);
        DialogAlertFragment dialog = (DialogAlertFragment) colleagues.getChildFragmentManager().findFragmentByTag("PlanningColleagues");
        PlanningColleaguesListFragment list = (PlanningColleaguesListFragment) dialog.getChildFragmentManager().findFragmentByTag(PlanningColleaguesListFragment.class.getName());
        View rows = list.getView().findViewById(R.id.gridList);
        // No row is tagged 1L, the logged-in user's id, while the row tagged 3L opens the details.
        assertNull(rows.findViewWithTag(1L));
        rows.findViewWithTag(3L).performClick();
        LoggedIn.settle(500);
        PlanningDetailsFragment details = null;
        // The details dialog has no fixed tag, so the list's child fragments are searched for the
        // DialogAlertFragment that holds PlanningDetailsFragment.
        for (Fragment f : list.getChildFragmentManager().getFragments())
            if (f instanceof DialogAlertFragment) details = (PlanningDetailsFragment) f.getChildFragmentManager().findFragmentByTag(PlanningDetailsFragment.class.getName());
        assertEquals("WO-2003", ((TextView) details.getView().findViewById(R.id.tvWorkOrderIdentification)).getText().toString());
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.tvReadOnlyMessage).getVisibility());
    }

    @Test
    public void aboutShowsVersionsAndTheLicenseKey() throws Exception {
        MainBarFragment bar = mainBar();
        View icon = bar.getView().findViewById(R.id.connectivity_icon);
        // The icon is driven by a raw DOWN and UP pair 50 ms apart, timed with uptimeMillis, the
        // time base MotionEvent uses.
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        LoggedIn.settle(500);
        View about = help(bar).getView();
        // In this mode the help list is gone; the license key must match exactly, and the version
        // text only by its prefix.
        assertEquals(View.GONE, about.findViewById(R.id.helpDialogHelpLayout).getVisibility());
        assertEquals("STAN DIN- TEST KEY1", ((TextView) about.findViewById(R.id.tvLicenseKeyValue)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.tvAndroidVersionValue)).getText().toString().startsWith("SDK 35"));
    }
}
