/*
 * Shows a one-button, non-cancelable notice built with CustomAlertDialogBuilder, using the
 * "ErrorMessage" extra as its text. When it was opened with "screenName" equal to
 * "MAReceiveScreen", Close also clears MAReceiveScreenRefreshIconHandler's shown flag and marks
 * the return from the refresh dialog before finishing.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.eventHandlers.MAReceiveScreenRefreshIconHandler;
import com.dalnolia.util.CustomAlertDialogBuilder;

public class WarningDialogActivity extends Activity {


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomAlertDialogBuilder builder= new CustomAlertDialogBuilder(this);
		builder.setMessage(this.getIntent().getExtras().getString("ErrorMessage")).setCancelable(false).setTitle(AppPreferences.getTranslation("Confirm"));

		// This extra is optional: Bundle.getString returns null for a missing key, which is why
		// the check below guards against null.
		final String screenName = getIntent().getExtras().getString("screenName");

		builder.setNegativeButton(AppPreferences.getTranslation("Close"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (screenName != null && screenName.equals("MAReceiveScreen"))
						{
							MAReceiveScreenRefreshIconHandler.isDialogShown = false;
							MAReceiveScreenRefreshIconHandler.isBackFromRefreshDialog = true;
						}
						finish();

					}
				});

		builder.show();
	}
}
