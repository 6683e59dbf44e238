/*
 * Callback reporting a row selection or a click, with its origin and data passed in a Bundle keyed
 * by UserActionArgs.
 */
package com.dalnolia.app.gui.interfaces;

import android.os.Bundle;

public interface IOnUserAction {

    static enum UserActionArgs {

        ActionOrigin,
        ActionData,
    }

    static enum UserActionType {

        RowSelect,
        UserClick,
    }

    void onUserActionExecuted(UserActionType type, Bundle args);    
}
