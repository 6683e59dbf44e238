/*
 * Handles location callbacks for GPSService. Fixes are throttled to the configured interval before
 * they reach GPSManager.performGPSStrategyLogic, and the listener switches between the GPS and
 * network providers as providers are disabled or enabled. It shares static state on GPSService:
 * the two active-listener flags, latestGPSTimeStamp in seconds and lastReceivedGpsTime in
 * milliseconds. Provider choice follows the same rule as GPSBroadcastReceiver: GPS when enabled
 * and the last fix is within the timeout, otherwise network. A SecurityException from a location
 * request is logged, not thrown.
 */
package com.dalnolia.app.services.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.GeneralSettingsOp;

import java.util.Date;

class GPSLocationListener implements LocationListener
{
	
    @Override
    public void onLocationChanged(Location newLocation)
    {
    	GeneralSettingsOp.RowData generalSettingsRow = GeneralSettingsOp.getRow();
    	
		// Compared in whole seconds. With a 10 s interval and a last fix at 1000 s, a fix at 1009
		// s is dropped and one at 1010 s is passed on. A timestamp of 0 means no fix yet, so the
		// fix is accepted.
		if((GPSService.latestGPSTimeStamp==0)||((float) (new Date().getTime()/1000 - GPSService.latestGPSTimeStamp) >= generalSettingsRow.getGPSIntervalSeconds()))
		{
			// Stamped before the strategy logic runs, so the interval counts from when a fix was
			// accepted.
			GPSService.latestGPSTimeStamp = new Date().getTime()/1000;
			GPSManager.performGPSStrategyLogic(newLocation);
		}
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    	// Matched by substring on the network name; any other provider name, including GPS or
    	// passive, clears the GPS flag.
    	if (provider.contains(LocationManager.NETWORK_PROVIDER))
    		GPSService.isNetworkGPSListenerActive = false;
    	else
    		GPSService.isGPSAntennaListenerActive = false;
    	
    	GeneralSettingsOp.RowData generalSettingsRow = GeneralSettingsOp.getRow();
    	
//activate one of the others - GPS if a position was received within the timeout, otherwise NETWORK
    	
    	//-----------------------------------------------------------------------------------------------------------------
    	try
    	{
    		// A replacement is started only when neither flag still marks a registered provider.
    		if(!GPSService.isNetworkGPSListenerActive && !GPSService.isGPSAntennaListenerActive) //if network OR gps listener is allready active, don't activate any listener.
	    	{
				Date now = new Date();
				long diff = 0;
				if(GPSService.lastReceivedGpsTime !=0)
				{
					diff = now.getTime() - GPSService.lastReceivedGpsTime;
				}
				// diff is 0 when no fix was recorded, which lets GPS be chosen whenever it is
				// enabled.
				if(GPSService.isGPSEnabled() && diff<=(generalSettingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut()*1000L))
				{
					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.GPS_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
					GPSService.isGPSAntennaListenerActive = true;
				}
				else if (GPSService.isNetworkEnabled())
				{
					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
					GPSService.isNetworkGPSListenerActive = true;
				}
	    	}
    	}
    	catch(SecurityException e)
		{
			// On failure the flags keep the values set before the exception.
			LogHelper.LogError("GPSLocationListener.onProviderDisabled error at permission check", e);
		}
		//-----------------------------------------------------------------------------------------------------------------
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    	GeneralSettingsOp.RowData generalSettingsRow = GeneralSettingsOp.getRow();
    	
    	try
    	{
    		// If either flag is set, only an upgrade from network to GPS is considered. With both
    		// flags clear, the else branch starts a provider from scratch.
    		if (GPSService.isNetworkGPSListenerActive  || GPSService.isGPSAntennaListenerActive) //if gps or network provider active,
    		{
    			// Applies only when network alone is active; if GPS is already active, nothing
    			// changes.
    			if (!GPSService.isGPSAntennaListenerActive && GPSService.isNetworkGPSListenerActive) //GPS enabled, but not active
				{
    				Date now = new Date();
    				long diff = 0;
    				if (GPSService.lastReceivedGpsTime != 0)
    				{
    					diff = now.getTime() - GPSService.lastReceivedGpsTime;
    				}
    				
    				//if gpsProvider isn't enabled then its useless to try to start listener because it isn't working
    				if(GPSService.isGPSEnabled() && diff <= (generalSettingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut()*1000L))
    				{
    					// The network flag is cleared after removal and before the GPS request, so
    					// if that request throws, both flags end up false.
    					GPSService.getLocationMananger().removeUpdates(this); // Shut down network listener

    					GPSService.isNetworkGPSListenerActive = false;
    					
    					//Start GPS listener
    					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.GPS_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
    					GPSService.isGPSAntennaListenerActive = true;
    				}
				}
    		}
    		else 
    		{
				// Uses the same choice as onProviderDisabled when no listener is marked active.
				Date now = new Date();
				long diff = 0;
				if(GPSService.lastReceivedGpsTime !=0)
				{
					diff = now.getTime() - GPSService.lastReceivedGpsTime;
				}
				if(GPSService.isGPSEnabled() && diff<=(generalSettingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut()*1000L))
				{
					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.GPS_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
					GPSService.isGPSAntennaListenerActive = true;
				}
				else if (GPSService.isNetworkEnabled())
				{
					GPSService.getLocationMananger().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), GPSService.gpsListener);
					GPSService.isNetworkGPSListenerActive = true;
				}
    		}
    	}
    	catch(SecurityException e)
		{
			LogHelper.LogError("GPSLocationListener.onProviderEnabled error at permission check", e);
		}
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){
        // Status changes are only printed; neither provider flag is affected.
        System.out.println("GPS Device status changed");
    }

}
