package com.dalnolia.simon.gui.activities.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.tasks.SyncDataTask;
import com.dalnolia.simon.gui.activities.CommunicationStatusDialog;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.WsClient;

/**
 * Helpers that reflect the connectivity state in the UI.
 */
public class ConnectivityReceiver {

	/**
	 * updates the connectivity icon in the given menu
	 */
	public static void refreshConnectivityIcon(Menu themenu)
	{
		if (themenu==null)
			return;
		// A menu without the connectivity item is left unchanged.
		MenuItem refreshItem = themenu.findItem(R.id.connectivity_icon);
		if (refreshItem==null)
			return;
		//first check whether the web service connection is open
		if (WsClient.getIsOpen()) {
			refreshItem.setIcon(R.drawable.internet_yes); 
		} else { 	//not connected to ws, let's check if application connected to the internet
			// Three states: web service open; network available but no web service; no network at
			// all.
			ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// The network must be both available and connected to count as online.
			if ((activeNetwork != null) && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
				refreshItem.setIcon(R.drawable.internet_yes_no_bopush);
			} else {
				refreshItem.setIcon(R.drawable.internet_no);
			}
		}
	}
	/**
	 * triggers a data sync and a web service sanity check, then shows the
	 * connectivity status dialog
	 */
	public synchronized static void displayConnectivityDialog(Context ctx) {
		// A null context does nothing, not even the sync. Since the method is synchronized on the
		// class, concurrent callers run these three calls one after another.
		if (ctx == null) { 
			return;
		}
		SyncDataTask.executeTask();
		WsService.scheduleSanityCheck();
		CommunicationStatusDialog.showDialog(ctx);
	}
}
