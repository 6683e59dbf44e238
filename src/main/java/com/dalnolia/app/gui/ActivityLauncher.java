/*
 * Keeps one process-wide IActivityLauncher in CacheStore under this class's name, set by
 * setLauncher and read by getLauncher. Instances forward both launch calls to that registered
 * launcher, so callers need not know which implementation is installed.
 */
package com.dalnolia.app.gui;

import android.content.Context;
import android.os.Bundle;

import com.dalnolia.app.common.CacheStore;

public class ActivityLauncher implements IActivityLauncher {

    public static IActivityLauncher getLauncher() {
        return (IActivityLauncher) CacheStore.get(ActivityLauncher.class.getName());
    }

    public static boolean setLauncher(IActivityLauncher launcher) {
        return CacheStore.set(ActivityLauncher.class.getName(), launcher);
    }


    @Override
    public void LaunchActivity(Context context, LaunchActivity launchWhat, int... flags) {
        LaunchActivity(context, launchWhat, null, flags);
    }

    @Override
    public void LaunchActivity(Context context, LaunchActivity launchWhat, Bundle extras, int... flags) {
        // With no launcher registered, the request is dropped silently.
        if (ActivityLauncher.getLauncher() != null) {
            ActivityLauncher.getLauncher().LaunchActivity(context, launchWhat, extras, flags);
        }
    }
}
