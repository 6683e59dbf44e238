/*
 * Dialog callbacks: one after the view is created, and one on dismissal, where returning false
 * keeps the dialog open.
 */
package com.dalnolia.app.gui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class DialogFragmentListener {

    public abstract void onDialogViewCreated(DialogFragment dialog);

    public abstract boolean onDismissDialogFragment(DialogFragment dialog, Bundle result);
}
