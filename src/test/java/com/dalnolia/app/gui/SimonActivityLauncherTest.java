/*
 * The start-up launcher is run once for each value of the IsOnSimon2Interface preference.
 * launched() returns the class name of the activity the launcher starts, or null when none starts.
 * For the value that asks the user, launched() first checks the choice dialog and picks its second
 * item.
 */
package com.dalnolia.app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.Jobs;
import com.dalnolia.app.gui.activities.UserLoginActivity;
import com.dalnolia.simon.gui.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The IsOnSimon2Interface setting picks the interface at start-up. */
@RunWith(RobolectricTestRunner.class)
public class SimonActivityLauncherTest {

    /**
     * The launcher runs on a plain activity, and the intent it starts is read from that activity's
     * shadow.
     */
    private static String launched(String setting) throws Exception {
        // commit writes synchronously, so the launcher reads the new value; putString with null
        // removes the key.
        AppPreferences.sharedPreferences().edit().putString(AppPreferences.KeyNames.IsOnSimon2Interface.toString(), setting).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SimonActivityLauncher().LaunchActivity(activity, IActivityLauncher.LaunchActivity.STARTUP);
        // Only the "Maybe" case goes through the dialog, and the null test keeps the null setting
        // out of equals.
        if (setting != null && setting.equals("Maybe")) {
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(choice.isShowing());
            // Nothing may start until an item is picked.
            assertNull(shadowOf(activity).peekNextStartedActivity());
            shadowOf(choice).clickOnItem(1);
            // This lets the work posted by the click run, so the chosen activity has been started
            // before it is read.
            Jobs.settle(100);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void settingChoosesTheInterface() throws Exception {
        assertEquals(UserLoginActivity.class.getName(), launched("Yes"));
        // A lower-case "no", a blank value and a missing key all lead to the older interface.
        assertEquals(HomeActivity.class.getName(), launched("no"));
        assertEquals(HomeActivity.class.getName(), launched(" "));
        assertEquals(HomeActivity.class.getName(), launched(null));
        // Any other value asks; the second item is the newer interface.
        assertEquals(UserLoginActivity.class.getName(), launched("Maybe"));
    }
}
