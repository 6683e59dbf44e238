/*
 * Supplies a help dialog's content: the fragment getters default to null, while the video links
 * and title must be provided.
 */
package com.dalnolia.app.gui.dialogs;

import android.support.v4.app.Fragment;

public abstract class HelpDialogFragmentListener {

    public Fragment getAboutController() {
        return null;
    }

    public Fragment getGridSettingsController() {
        return null;
    }

    public Fragment getOptionalController() {
        return null;
    }

    public abstract String[] getYoutubeLinks();
    public abstract String getYoutubeTitle();
}
