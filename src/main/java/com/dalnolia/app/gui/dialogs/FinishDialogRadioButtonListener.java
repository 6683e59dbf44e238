/*
 * Callback with a single method for handling a selected radio button.
 */
package com.dalnolia.app.gui.dialogs;

public abstract class FinishDialogRadioButtonListener {
    public abstract void ProcessSelectedRadioButton();
}
