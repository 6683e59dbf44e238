package com.dalnolia.simon.gui.dialogs;

import android.content.Intent;

import com.dalnolia.app.AppContext;

/**
 * The wrong-password notice of the password re-entry prompt: the same dialog and blocking wait as
 * WrongPasswordDialogActivity, but when it closes the prompt opens again, since
 * ReenterPasswordDialogActivity finished itself before starting this.
 */
public class AutoWrongPasswordDialogActivity extends WrongPasswordDialogActivity {

	@Override
	public void finish() {
		if (!AppContext.goToExit) {
			Intent i = new Intent();
			i.setClass(AppContext.getContext(), ReenterPasswordDialogActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		super.finish();
	}
}
