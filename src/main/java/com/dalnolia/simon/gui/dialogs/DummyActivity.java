package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Blank activity that closes at once. Started in a new task (exit after an invalid license,
 * inactivity, a lost license or a database error, and from the service notification), it brings
 * the app's task to the front; the screen below then resumes and acts on AppContext.goToExit.
 */
public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No screen of the app is open: start the app, whose start screen runs a pending exit.
		if (isTaskRoot()) {
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				startActivity(launch);
			}
		}
		finish();
	}
}
