/*
 * Responds to a connectivity broadcast by re-registering the shared location listener on
 * GPSService's location manager. It chooses a provider based on whether the broadcast reports a
 * connected network. When connected, it prefers GPS if GPS is enabled and the last fix is within
 * the no-position timeout, and otherwise uses the network provider. When not connected, it removes
 * the listener and requests GPS only. The two active-listener flags on GPSService record which
 * provider was requested, and GPSLocationListener reads them.
 */
package com.dalnolia.app.services.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnolia.app.dao.GeneralSettingsOp;

import java.util.Date;

public class GPSBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// info is null when the intent carries no network extra, and the else branch then handles
		// it as no internet.
		NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		GeneralSettingsOp.RowData generalSettingsRow = GeneralSettingsOp.getRow();
		
		//if mobile network or Wifi is CONNECTED
		if(info != null && info.getState().name().equals("CONNECTED"))
		{
			System.out.println("INTERNET AVAILABLE");
			//-----------------------------------------------------------------------------------------------------------------
			try
			{
				// Cleared first so that it becomes true only if the GPS request below returns
				// without throwing.
				GPSService.isGPSAntennaListenerActive = false;
				
				Date now = new Date();
				// diff stays 0 when no fix has been received yet, so the timeout test passes. With
				// a 60 s timeout (60000 ms), a fix from 90 s ago gives 90000 > 60000, so the
				// network provider is used instead.
				long diff = 0;
				if(GPSService.lastReceivedGpsTime !=0)
				{
					diff = now.getTime() - GPSService.lastReceivedGpsTime;
				}
				if(GPSService.isGPSEnabled() && diff<=(generalSettingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut()*1000L))
				{
					// Seconds are turned into milliseconds. Centimetres are divided by 100 with
					// integer division, so 250 cm becomes 2 m and 50 cm becomes 0.
					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.GPS_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
					GPSService.isGPSAntennaListenerActive = true;
				}
				else if(GPSService.isNetworkEnabled())
				{
					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
					GPSService.isNetworkGPSListenerActive = true;
				}
				
			}
			catch(Exception e)
			{
			}
			
			//-----------------------------------------------------------------------------------------------------------------
		}
		else //if internet is not available, use the GPS provider and request updates from it.
		{
			System.out.println("INTERNET NOT AVAILABLE");
			//-----------------------------------------------------------------------------------------------------------------
			try //first shut down all listeners and then start it again
			{
				// Removing the shared listener stops network updates, so in this branch only GPS
				// can be registered again.
				GPSService.getLocationMananger().removeUpdates(GPSService.gpsListener);
			}
			catch(Exception e)
			{
				try
				{
					System.out.println("");
				}
				catch(Exception e2)
				{
					return;
				}
				//nothing to do, the listeners only had to be stopped if they were active
			}
			try
			{
				// Both flags are cleared because the removal above stopped the listener; if GPS is
				// disabled, both stay false.
				GPSService.isNetworkGPSListenerActive = false; //set required global fields
				GPSService.isGPSAntennaListenerActive = false;
				if(GPSService.isGPSEnabled()) //GPS is enabled
				{
					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.GPS_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
					GPSService.isGPSAntennaListenerActive = true; //set required global fields
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			//-----------------------------------------------------------------------------------------------------------------
		}
	}

}
