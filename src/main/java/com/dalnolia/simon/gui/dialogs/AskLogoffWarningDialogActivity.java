/*
 * Runs the exit confirmation as a dialog-only activity. The Exit button queues a Logoff message,
 * starts sending, sets the exit flag and finishes; Cancel only finishes. Any failure while
 * queueing is logged, and the exit still proceeds.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Date;

/**
 * Shown when a logged-on user leaves the home screen (BEFORELOGOFF). Exit queues the Logoff
 * message and sets goToExit, so HomeActivity.onResume starts the exit; Cancel stays.
 */
public class AskLogoffWarningDialogActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		// Not cancelable, so back or an outside tap cannot close the dialog; only a button can.
		builder.setMessage(AppPreferences.getTranslation("Are you sure you want to exit? Any unsaved data will be lost!")).setCancelable(false).setTitle(AppPreferences.getTranslation("Warning!"));

		builder.setPositiveButton(AppPreferences.getTranslation("Exit Simon-app"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Records the tap as user activity for the automatic logoff service.
						AutoLogoffService.setTouchTimestamp();
						try {
							Date now = new Date();
							// The Logoff result is queued with zero ids and an empty remark,
							// stamped with the same time it is queued under.
							MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(now), "Logoff", 0L, 0L, 0L, ""), now);
							MASendAsyncTask.startMASendAsyncTask(false);
						} catch (Exception e) {
							LogHelper.LogError("AskLogoffWarningDialogActivity: Logoff message not queued.", e);
						}
						// Set after the queueing attempt and before finish, so the exit happens
						// even if queueing threw.
						AppContext.goToExit = true;
						finish();
					}
				});
		builder.setNegativeButton(AppPreferences.getTranslation("Cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}
}
