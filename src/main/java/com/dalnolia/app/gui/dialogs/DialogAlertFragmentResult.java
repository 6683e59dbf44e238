/*
 * Outcome of a DialogAlertFragment dismissal, stored by name under getBundleKey().
 */
package com.dalnolia.app.gui.dialogs;

public enum DialogAlertFragmentResult {

    Unknown,

    Positive,

    Negative,

    ;

    public static String getBundleKey() {
        return DialogAlertFragmentResult.class.getSimpleName();
    }
}
