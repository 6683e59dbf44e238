package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.gui.MAExitActivity;
import com.dalnolia.util.CustomAlertDialogBuilder;

/**
 * Debug exit from HomeActivity (goToExit is already set): asks the "ErrorMessage" extra, whether
 * to clean up the database, and starts MAExitActivity with that choice.
 */
public class CleanupDialogActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		builder.setMessage(getIntent().getStringExtra("ErrorMessage")).setCancelable(false).setTitle(AppPreferences.getTranslation("Confirm"));

		builder.setPositiveButton(AppPreferences.getTranslation("Yes"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startExit(true);
					}
				});
		builder.setNegativeButton(AppPreferences.getTranslation("No"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startExit(false);
					}
				});
		builder.show();
	}

	private void startExit(boolean cleanup) {
		// Started from here, so HomeActivity.onResume does not start the exit with its own choice.
		AppContext.performDatabaseCleanup = cleanup;
		startActivity(new Intent().setClass(this, MAExitActivity.class));
		finish();
	}
}
