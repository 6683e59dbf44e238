/*
 * Collapses bursts of refresh requests into one delayed callback on the handler stored in
 * AppContext. That callback then either marks the dialog as shown or flags that a refresh is
 * pending.
 */
package com.dalnolia.gui.eventHandlers;

import android.os.Handler;
import android.os.Message;

import com.dalnolia.app.AppContext;

public class MAReceiveScreenRefreshIconHandler extends Handler {

	public static boolean isDialogShown = false;
	public static boolean isBackFromRefreshDialog = false;
	public static boolean isRefreshInCaseOfBackFromOtherActivity = false;
	
	@Override
    public void handleMessage(Message msg) {

		try
		{
			if(isDialogShown == false && AppContext.isMAReceiveActivityStartedForRefreshHandler == true){
				isDialogShown = true;
		    	ShowBackOfficeUpdateInfo();
			} else {
				isRefreshInCaseOfBackFromOtherActivity = true;
			}	
		}
		catch (Exception ex)
		{
			
		}
    }
	
	
	public void sleep(long delayMillis) {
		// Any queued message 0 is dropped first, so calls made within the delay collapse into one
		// callback, which fires delayMillis after the last call.
		this.removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMillis);
    }
	
	public static void ShowBackOfficeUpdateInfo(){
		
    	}
	

	
	public static void updateUpdatesReceivedIconState(){
		
		if(AppContext.mareceiveIconRefreshHandler != null){
			AppContext.mareceiveIconRefreshHandler.sleep(250);
		}
		
	}

}
