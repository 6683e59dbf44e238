/*
 * Shows a non-cancelable warning whose text comes from the "ErrorMessage" intent extra and lets
 * the user either leave the app or go back to the password prompt. Exiting refreshes the
 * auto-logoff touch timestamp and clears planning memos for the stored work order and planning
 * ids. When a user is logged in, it also queues a "Logoff" message on a background thread, then
 * raises the AppContext exit flags before the activity finishes. Cancelling starts
 * ReenterPasswordDialogActivity in a new task and closes this one.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;

import java.util.Date;

public class ReenterPasswordConfirmCloseDialogActivity extends Activity {

	ProgressDialog pd = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			AutoLogoffService.setTouchTimestamp();
		} catch (Exception e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		// The launching intent must carry extras; ReenterPasswordDialogActivity puts the
		// translated "are you sure" text under this key.
		builder.setMessage(getIntent().getExtras().getString("ErrorMessage")).setTitle(AppPreferences.getTranslation("Warning!")).setIcon(R.drawable.ma_header_logo_icon96x96);

		// Back cannot dismiss the dialog, so the user has to choose one of the two buttons.
		builder.setCancelable(false);
		builder.setInverseBackgroundForced(true);

		builder.setPositiveButton(AppPreferences.getTranslation("Exit Simon-app"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// logOutUser only sets flags and starts work; finish() does not wait for
						// the background send to complete.
						logOutUser();
						finish();
					}
				});
		builder.setNegativeButton(AppPreferences.getTranslation("Cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setClass(ReenterPasswordConfirmCloseDialogActivity.this, ReenterPasswordDialogActivity.class);
						// The prompt is started fresh rather than resumed, because
						// ReenterPasswordDialogActivity finished itself before opening this
						// dialog.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();
					}
				});	builder.show();
	}

	/**
	 * Cleans up local state, schedules the logoff notification and marks the app for exit without
	 * a password.
	 */
	private void logOutUser(){
		try {
			AutoLogoffService.setTouchTimestamp();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Before logging out we should clean up all the Memos from database
		long woId = AppPreferences.sharedPreferences().getLong("workOrderId", 0);
		long plId = AppPreferences.sharedPreferences().getLong("planningId", 0);

		// Missing preferences read as 0, so memo cleanup runs only when at least one of the two
		// ids was stored.
		if (woId != 0 || plId != 0){
			MemoOp.cleanUpPlanningMemos(woId, AppPreferences.getLoggedInUserId(), plId, false);
        }

		// If there is a logged in user, send the Logoff notification
        if (AppPreferences.getLoggedInUserId() != 0){
            // Building, storing and sending the message happen off the UI thread; the row is
            // inserted before the send task is started so the task can pick it up.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    Date now = new Date();
                    String currentTimestamp = DateOp.toXmlString(now);
                    String xmlString = MASendDAO.composePlanningResultInformationXMLMessage(currentTimestamp, "Logoff", 0L, 0L, 0L, "");

                    MaSendOp.insertMASendRow(xmlString, now);
                    MASendAsyncTask.startMASendAsyncTask(false);
                }
            });

            t.start();
        }
		// These flags are set whether or not a logoff message was queued;
		// ReenterPasswordDialogActivity.onResume checks goToExit to close itself.
		AppContext.goToExit = true;
		AppContext.noPasswordExit = true;
	}
}
