/*
 * Builds a dialog that reports message-exchange health. For the send side, displayScreen fills the
 * inflated layout with counts from the MASend table and the age of the last successful send. For
 * the receive side, it fills in the MAReceive row count, the age of the last received message and
 * the age of the last web service contact. The views are filled before the layout is attached to
 * the builder, and the shown dialog is returned to the caller.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.simon.dao.MaReceiveOp;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Date;

public class CommunicationStatusDialog {
	/**
	 * Returns the Dialog produced by show(), so the caller can dismiss it later.
	 */
	static public Dialog showDialog(Context context) {
		CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(context);

		// Inflated with no parent, so the builder's dialog hosts the view.
		View view = LayoutInflater.from(context).inflate(R.layout.communication_status_dialog, null);
		displayScreen(view);
	  	alertDialogBuilder.setView(view);
		
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setTitle(AppPreferences.getTranslation("Connectivity"));
		alertDialogBuilder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.dismiss();
	        }
	    });
		return alertDialogBuilder.show();
	}
	
	static private void displayScreen(View view) {
		try {
			int totalSendRows = SQLiteDatabaseAdapter.countTableRows("MASend");
			// A row counts as unsent when its ResponseDate equals the empty-date value, meaning no
			// response was recorded. For example, 10 rows with 3 of them unsent give 7 sent OK
			// below.
			int failedSendRows = SQLiteDatabaseAdapter.countTableRows("MASend", "DATETIME(ResponseDate) = DATETIME('" + DateOp.toDbString(DateOp.EMPTY_DATE) + "')");

			TextView txt = (TextView)view.findViewById(R.id.wcfTitle);
			// Each view is null-checked, so the layout may leave out any of these fields.
			if (txt != null) {
				txt.setText(AppPreferences.getTranslation("WCF Status:"));
			}
			
			txt = (TextView)view.findViewById(R.id.wcfTotal);
			if (txt != null) {
				// The English text with its xxx token is translated first and the number is put in
				// afterwards, so the translation must keep the token.
				txt.setText(AppPreferences.getTranslation("xxx messages in MASend buffer.").replace("xxx", Integer.toString(totalSendRows)));
			}
			
			txt = (TextView)view.findViewById(R.id.wcfSendOK);
			if (txt != null) {
				txt.setText(AppPreferences.getTranslation("xxx messages Send OK.").replace("xxx", Integer.toString(totalSendRows - failedSendRows)));
			}
			
			txt = (TextView)view.findViewById(R.id.wcfSendFailed);
			if (txt != null) {
				txt.setText(AppPreferences.getTranslation("xxx unsent messages.").replace("xxx", Integer.toString(failedSendRows)));
			}
			
			txt = (TextView)view.findViewById(R.id.wcfLastSendDate);
			if (txt != null) {
				MaSendOp.RowData lastSend = MaSendOp.getLastOKRow();
				// When no successful row exists, this field keeps the text it has in the layout.
				if (lastSend != null) {
					Date currentDate = new Date();
					// Elapsed milliseconds since the send attempt of the last OK row, turned into
					// readable text by DateOp.formatTimeSpan.
					long diff = currentDate.getTime() - lastSend.getSendAttempt().getTime();
					txt.setText(AppPreferences.getTranslation("xxx ago last succesfull sended row").replace("xxx", DateOp.formatTimeSpan(diff)));
				}
			}

			int totalReceiveRows = SQLiteDatabaseAdapter.countTableRows("MAReceive");

			txt = (TextView)view.findViewById(R.id.wssTitle);
			if (txt != null) {
				txt.setText(AppPreferences.getTranslation("WSS Status:"));
			}
			
			txt = (TextView)view.findViewById(R.id.wssTotal);
			if (txt != null) {
				txt.setText(AppPreferences.getTranslation("xxx messages in MAReceive buffer.").replace("xxx", Integer.toString(totalReceiveRows)));
			}

			// One timestamp serves both receive-side ages, so they are measured from the same
			// moment.
			Date currentDate = new Date();
			long currentDateMillis = currentDate.getTime();
			
			txt = (TextView)view.findViewById(R.id.wssLastReceived);
			if (txt != null) {
				Date lastReceived = MaReceiveOp.getLastReceived();
				// The empty-date value marks "never". Only a date later than it counts as a real
				// reception.
				if (lastReceived != null && lastReceived.compareTo(DateOp.EMPTY_DATE) > 0 ) {
					long diff = currentDateMillis - lastReceived.getTime();
					txt.setText(AppPreferences.getTranslation("xxx ago last received message.").replace("xxx", DateOp.formatTimeSpan(diff)));
				} else {
					txt.setText(AppPreferences.getTranslation("No (recent) messages registered in MAReceive buffer."));
				}
			}

			txt = (TextView)view.findViewById(R.id.wssLastContact);
			if (txt != null) {
				Date lastContact = WsService.getLastContact();
				if (lastContact != null && lastContact.compareTo(DateOp.EMPTY_DATE) > 0 ) {
					long diff = currentDateMillis - lastContact.getTime();
					txt.setText(AppPreferences.getTranslation("xxx ago last contact BoPush.").replace("xxx", DateOp.formatTimeSpan(diff)));
				} else {
					txt.setText(AppPreferences.getTranslation("This session has not yet made a contact with BoPush."));
				}
			}
		} catch (Exception e) {
		}
	}
}
