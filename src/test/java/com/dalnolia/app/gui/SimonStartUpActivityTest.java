/*
 * The start-up screen is built, and the permission request it made during setup is answered. When
 * every permission is granted, the screen moves on to the sign-up page. When one is denied, the
 * screen finishes.
 */
package com.dalnolia.app.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalnolia.app.gui.activities.StartAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start-up asks for the permissions; granted goes on to licensing, a denial closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class SimonStartUpActivityTest {

    @Test
    public void grantedPermissionsGoOnToLicensing() {
        Activity activity = Robolectric.buildActivity(SimonStartUpActivity.class).setup().get();
        // This is the request the screen recorded while setup() ran.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.CAMERA));
        // The permissions are granted on the application shadow as well, so any later permission
        // check sees them as granted.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, which is PERMISSION_GRANTED for every permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // No license key is stored yet: the sign-up page takes over.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(StartAppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionClosesTheScreen() {
        Activity activity = Robolectric.buildActivity(SimonStartUpActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Denying only the first permission is enough to close the screen.
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertTrue(activity.isFinishing());
    }
}
