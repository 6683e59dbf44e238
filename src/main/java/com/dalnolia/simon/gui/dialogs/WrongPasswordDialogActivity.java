/*
 * Reports a wrong password and, from the third consecutive failure on, imposes a blocking wait
 * before closing. The count arrives in the "wrongPasswordCounter" extra, and below 3 the Close
 * button simply finishes. At 3 or more, Close shows a non-cancelable progress dialog stating the
 * wait and starts this activity's run() on a new thread. run() sleeps for the wait and then
 * messages handler, which dismisses the progress dialog and finishes on the UI thread.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.services.AutoLogoffService;

public class WrongPasswordDialogActivity extends Activity implements Runnable{

	ProgressDialog pd = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			AutoLogoffService.setTouchTimestamp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setMessage(this.getIntent().getExtras().getString("ErrorMessage")).setTitle(AppPreferences.getTranslation("Warning!")).setIcon(R.drawable.ma_header_logo_icon96x96);
			
		builder.setCancelable(false);
		builder.setInverseBackgroundForced(true);
		
		
		
		builder.setNegativeButton(AppPreferences.getTranslation("Close"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A missing extra reads as 0, which takes the plain finish branch.
						int wrongPasswordCounter = getIntent().getExtras().getInt("wrongPasswordCounter");
						
						if(wrongPasswordCounter >= 3)
						{
							// Starting a long running blocking wait
							try {
							String infoForUser = AppPreferences.getTranslation("Security blocking feature is activated for xxx seconds!");
							// The wait grows by 30 seconds per extra failure: a counter of 3 gives
							// 30 seconds and a counter of 5 gives 90.
							int timeOut = wrongPasswordCounter - 2;
							timeOut = timeOut * 30;
							String timeOutStr = Integer.toString(timeOut);
							infoForUser = infoForUser.replace("xxx", timeOutStr);
							// The spinner dialog is indeterminate and not cancelable, so the user
							// cannot skip the wait from here.
							pd = ProgressDialog.show(WrongPasswordDialogActivity.this, AppPreferences.getTranslation("Please wait..."), infoForUser, true, false);
							pd.setCancelable(false);
							pd.closeOptionsMenu();
							pd.onBackPressed();
							
						    // Setting Icon to Dialog
							pd.setIcon(R.drawable.ma_header_logo_icon96x96);
							
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							Thread thread = new Thread(WrongPasswordDialogActivity.this);
							thread.start();
							
						}
						else
						{
							finish();
						}
					}
				});	
		builder.show();
	}
	
	public void run() {
		int wrongPasswordCounter = getIntent().getExtras().getInt("wrongPasswordCounter");
		// The loop runs (counter-2)*10 times at 3000 ms each, which equals (counter-2)*30 seconds
		// and matches the figure shown; for example, a counter of 4 means 20 sleeps, or 60
		// seconds.
		for(int x=0;x < ((wrongPasswordCounter-2)*10);x++){
			try { Thread.sleep(3000); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		// Dismissing and finishing must run on the UI thread, so the worker thread only posts a
		// message here.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * The field is initialised when the activity is constructed, so this handler is bound to the
	 * main thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pd.dismiss();
			finish();
		}
	};
}
