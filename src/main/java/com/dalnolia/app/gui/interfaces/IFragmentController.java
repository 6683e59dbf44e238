/*
 * Defines the callback a fragment uses to ask its host to navigate, go back, show or hide tab
 * progress, exit the activity or switch tab.
 */
package com.dalnolia.app.gui.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface IFragmentController {
    
    static enum RequestType {
        Navigation,
        NavigationBack,
        TabProgressShow,
        TabProgressHide,
        ExitActivity,
        SwitchTab,
    }

    /**
     * Keys for the Bundle passed with a request, such as the navigation target class name and its
     * arguments.
     */
    static enum RequestTypeArgs {

        NavigationTargetClassName,
        NavigationTargetArguments,
        NavigationBackExclusiveTargetClassName,
        NavigationAvoidBackStack,
    }

    public abstract void onFragmentRequest(Fragment fragment, RequestType requestType, Bundle args);
}
