/*
 * Names the screens a launcher can open and declares two launch calls, one taking extras, both
 * taking Intent flags as varargs.
 */
package com.dalnolia.app.gui;

import android.content.Context;
import android.os.Bundle;

public interface IActivityLauncher {

    public enum LaunchActivity {
        STARTUP,
        AFTERLOGIN,
        BEFORELOGOFF,
        AFTERWORKORDER,
        EXTRASURVEYACTION,
        WORKORDERDETAILS,
    }


    void LaunchActivity(final Context context, final LaunchActivity launchWhat, int... flags);

    void LaunchActivity(final Context context, final LaunchActivity launchWhat, final Bundle extras, int... flags);


}
