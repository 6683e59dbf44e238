package com.dalnolia.app.services.gps;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ApplicationNotification;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GPSOp;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that keeps the shared location listener on either the GPS or the network
 * provider. It switches between them depending on how recently satellites were used in a fix, and
 * periodically queues unsent positions for sending.
 */
public class GPSService extends Service
{
	
	/**
	 * A single thread, so GPSLogicTask runs never overlap each other.
	 */
	private ScheduledExecutorService mServiceThreadPool = Executors.newScheduledThreadPool(1);
	private GPSBroadcastReceiver mBroadcastReceiver;
	
	//GPS fields
	static boolean isGPSAntennaListenerActive; //true if GPS Antenna is active and it is used for the gps track
	static boolean isNetworkGPSListenerActive; //true if the network provider is used for the gps track instead of the GPS Antenna
	static LocationListener gpsListener; // listener for the GPS track
	/**
	 * 0 means no fix time has been recorded. Code that computes a diff here treats 0 specially.
	 */
	static long lastReceivedGpsTime = 0; //time in milliseconds (date.getTime() method) when satellites were last used in a fix
	
	static long latestGPSTimeStamp = 0; //time in seconds when the last location was passed to the GPS strategy logic
	/**
	 * Lets the first GPSLogicTask run treat a missing fix time as fresh, but only once per service
	 * instance.
	 */
	private Boolean forceGps = true;  //this is used to check if initial gps calculation must be made, in time when gps include antenna is on.
	
	//GPS service fields
    private static LocationManager locationManager;
	
	
	public static void startService(){
		// An already running service is not started again, so onStartCommand setup is not repeated
		// through this path.
		if(isRunning()) return;
		try
		{
			AppContext.getContext().startService(new Intent(AppContext.getContext(), GPSService.class));
		}
		catch(Exception e)
		{
			LogHelper.LogError("GPSService.startService error.", e);
		}
		
		LogHelper.LogDebug("GPSService started.");
	}
	
	public static void stopService(){
		try
		{
			AppContext.getContext().stopService(new Intent(AppContext.getContext(), GPSService.class));
		}
		catch(Exception e)
		{
			LogHelper.LogError("GPSService.stopService error.", e);
		}
		LogHelper.LogDebug("GPSService stopped.");
	}
	
	private static boolean isRunning() {
		try
		{
		    ActivityManager manager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		    // Integer.MAX_VALUE lists every running service. The first entry for this class
		    // decides the result: started with a start time, or restarting, counts as running.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (GPSService.class.getName().equals(service.service.getClassName())) {
		            if (service.started && service.activeSince > 0) return true;
		            if (service.restarting > 0) return true;
		            return false;
		        }
		    }
		}
		catch(Exception e)
		{
			LogHelper.LogError("GPSService.isRunning error.", e);
		}
	    // Any failure reports "not running", so startService will attempt a start.
	    return false;
	}
	
	/**
	 * Lazily created and synchronized, because the receiver, listener callbacks and the pool
	 * thread all call this.
	 */
	public static synchronized LocationManager getLocationMananger()
	{
		if (locationManager == null)
		{
			locationManager = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}
	
	/**
	 * Returns false on any exception, so callers fall through to the network provider branch.
	 */
	public static Boolean isGPSEnabled()
	{
		try
		{
			return getLocationMananger().isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch(Exception e)
		{
			LogHelper.LogError("GPSService.isGPSEnabled exception", e);
			return false;
		}
	}
	
	public static Boolean isNetworkEnabled()
	{
		try
		{
			return getLocationMananger().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception e)
		{
			LogHelper.LogError("GPSService.isNetworkEnabled exception", e);
			return false;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// We don't provide binding, so return null
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		LogHelper.LogDebug("GPSService.onDestroy start.");
		
		try
		{
			// Null when onStartCommand never reached its setup branch.
			if(gpsListener != null)
				getLocationMananger().removeUpdates(gpsListener);
		}
		catch(Exception e)
		{
			LogHelper.LogDebug("GPSService: LocationManager shut down gps listener failed.");
		}
		
		try
		{
			if(mBroadcastReceiver!=null)
				unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e)
		{
		}
		
		//shutdown threads
		try
		{
			this.mServiceThreadPool.shutdownNow();
		}
		catch (Exception e)
		{
		}
		//end - shutdown threads
		
		stopForeground(true);
		
		super.onDestroy();
		
		LogHelper.LogDebug("GPSService.onDestroy end.");
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		// GO TO EXIT TASK - so we dont start anything
		if(AppContext.goToExit || AppContext.getContext() == null)
		{
			LogHelper.LogDebug("GPSService.onStartCommnad - goToExit signal - start shutdown.");
				
			//shutdown threads
			try
			{
				this.mServiceThreadPool.shutdownNow();
			}
			catch (Exception e)
			{
			}
			//end - shutdown threads
	
			//stop receiver
			try
			{
				if(mBroadcastReceiver!=null)
						unregisterReceiver(mBroadcastReceiver);
			}
			catch (Exception e)
			{
			}
			//end - stop receiver
			
			//stop foreground
			stopForeground(true);
			//end - stop foreground
			
			//stop self
			stopSelf();
			//end - stop self
			
			LogHelper.LogDebug("GPSService.onStartCommnad - goToExit signal - end shutdown.");
			
			// START_NOT_STICKY, so the system does not recreate the service after this stopSelf.
			return START_NOT_STICKY;
		}
		//END - GO TO EXIT TASK
		else
		{
			final GeneralSettingsOp.RowData settingsRow = GeneralSettingsOp.getRow();
		
		LogHelper.LogDebug("GPSService.onStartCommand - start.");
		
			// The existing listener is reused so that removeUpdates calls elsewhere target the
			// instance that holds the registrations.
			if(gpsListener==null)
			{
				gpsListener = new GPSLocationListener();
			}
			// Reset so that the next location is forwarded to the strategy logic immediately.
			latestGPSTimeStamp=0;
			
			getLocationMananger().getAllProviders();
			getLocationMananger().getProviders(true);
			
			mBroadcastReceiver = new GPSBroadcastReceiver();
			registerReceiver(mBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			
			boolean isConnected = DeviceFeatureManager.isConnected();
			
			//Satellite Status
			GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
				@Override
				public void onGpsStatusChanged(int event) {
			        switch (event) {
			            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
							try
							{
			            		GpsStatus status = getLocationMananger().getGpsStatus(null);
			            		Iterable<GpsSatellite> sats = status.getSatellites();
			            		Iterator<GpsSatellite> satelliteIterator = sats.iterator();
			            		boolean atLeastOneSatelliteIsUuseForFix = false;
			            		while (satelliteIterator.hasNext())
			            		{
				            		GpsSatellite gpsSatellite = satelliteIterator.next();
				            		if (gpsSatellite.usedInFix())
				            		{
				                		atLeastOneSatelliteIsUuseForFix = true;
				            		}
			            		}
			            		// The time is updated only on status events where at least one
			            		// satellite was used in a fix. It drives every GPS-versus-network
			            		// decision.
			            		if (atLeastOneSatelliteIsUuseForFix)
			            			GPSService.lastReceivedGpsTime = new Date().getTime();
							}
							catch(SecurityException e)
							{
								LogHelper.LogError("GPSService.onStartCommand error at permission:GPS_EVENT_SATELLITE_STATUS", e);
							}
			            	break;
			        }
				}
			};
			//end [Satellite Status]
			
			if(isGPSEnabled()) //GPS is enabled
			{
				// Seeded to now, so GPS counts as fresh for the first timeout period even before
				// any fix.
				lastReceivedGpsTime = new Date().getTime();
				try
				{
					// Android 12 refuses GpsStatus listeners to apps targeting it; the fixes still come.
					try { getLocationMananger().addGpsStatusListener(gpsStatusListener); } catch (UnsupportedOperationException e) { }
					getLocationMananger().requestLocationUpdates(LocationManager.GPS_PROVIDER, settingsRow.getGPSIntervalSeconds()*1000L, (settingsRow.getGPSMinimumCentimetersMoved()/100L), this.gpsListener);
				}
				catch(SecurityException e)
				{
					LogHelper.LogError("GPSService.onStartCommand error at permission:GPS_PROVIDER", e);
				}
				isGPSAntennaListenerActive = true; //set required global fields
			}
			else if(isNetworkEnabled() && isConnected) //Network is enabled
			{
				try
				{
					// Android 12 refuses GpsStatus listeners to apps targeting it; the fixes still come.
					try { getLocationMananger().addGpsStatusListener(gpsStatusListener); } catch (UnsupportedOperationException e) { }
					getLocationMananger().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, settingsRow.getGPSIntervalSeconds()*1000L, (settingsRow.getGPSMinimumCentimetersMoved()/100L), this.gpsListener);
				}
				catch(SecurityException e)
				{
					LogHelper.LogError("GPSService.onStartCommand error at permission:NETWORK_PROVIDER", e);
				}
				isNetworkGPSListenerActive = true;
			}
			
			//check gps TimeOut benefit
			this.mServiceThreadPool.scheduleAtFixedRate(new GPSLogicTask(), settingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut(), settingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut(), TimeUnit.SECONDS);
			//end - check gps TimeOut benefit
			
			startForeground(ApplicationNotification.SERVICE_NOTIFICATION_ID,
					ApplicationNotification.build(AppPreferences.getTranslation(R.string.App_GPS_WatchLocationUpdate)));
			
			LogHelper.LogDebug("GPSService.onStartCommand - end.");
		
			// START_STICKY asks the system to recreate the service if it is killed.
			return START_STICKY;
		}
	}
	
	/**
	 * Runs on the single pool thread. It compares the time since the last satellite fix against
	 * the timeout to switch providers, then decides whether to queue unsent positions.
	 */
	private class GPSLogicTask implements Runnable
	{
		@Override
        public void run() //checks Gps timeout benefit status and changes gps listiner intances
		{
			Date now = new Date();
			// With no fix recorded, this is the whole epoch time in milliseconds, far beyond any
			// timeout unless forceGps zeroes it.
			long diff = (now.getTime() - lastReceivedGpsTime);
			
			GeneralSettingsOp.RowData generalSettingsRow = GeneralSettingsOp.getRow();
			
			if (lastReceivedGpsTime == 0 && isGPSEnabled() && forceGps)
			{
				forceGps = false;
				diff = 0;
			}
			
			// if GPS Antenna is On and no position is received for more then X seconds -> start GPS NetworkListener, else do nothing (dont start or stop anything!)
			if((diff >= (generalSettingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut()*1000L)) && isGPSAntennaListenerActive)
			{
				if(isNetworkEnabled() && DeviceFeatureManager.isConnected()) //only if Network provider is enabled
				{
					try
					{
						isGPSAntennaListenerActive = false;
						getLocationMananger().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), gpsListener);
						isNetworkGPSListenerActive = true;
					}
					catch(SecurityException e)
					{
						LogHelper.LogError("GPSLogicTask error at permission:NETWORK_PROVIDER", e);
					}
				}
			}
			else if((diff <= (generalSettingsRow.getGpsAntennaOnButNoPositionReceivedTimeOut()*1000L)) && !isGPSAntennaListenerActive && isGPSEnabled())
			{
				try
				{
					isNetworkGPSListenerActive = false;
					getLocationMananger().requestLocationUpdates(LocationManager.GPS_PROVIDER, generalSettingsRow.getGPSIntervalSeconds()*1000L, (generalSettingsRow.getGPSMinimumCentimetersMoved()/100L), gpsListener);
					isGPSAntennaListenerActive = true;
				}
				catch(SecurityException e) //if error, GPS is probably enabled but we didn't have permission to access it.
				{
					LogHelper.LogError("GPSLogicTask error at permission:GPS_PROVIDER", e);
				}
			}
			
			// SEND ALL NON SENT GPS POSITIIONS IF NEEDED
			boolean doSend = false;
			
			GPSOp.RowData lastGPSRow = GPSOp.getLastGPSRow();
			if (lastGPSRow != null)
			{
				try
				{
					Date lastDate = lastGPSRow.getDate();
					
					long currentDateSeconds = now.getTime()/1000;
					long lastDateSeconds = lastDate.getTime()/1000;
					
					long diffs = currentDateSeconds - lastDateSeconds;
					
					// Both values are in seconds. Sending happens only when the last saved row is
					// strictly older than the setting: with 300, a row 301 s old sends, and one
					// 300 s old does not.
					long c = generalSettingsRow.getGPSSentUnsentPositionsOlderSeconds();
					
					//if last saved GPS position in is older then settingsRow interval then we must send all unsent GPS positions as MASend rows, else do nothing.
					
					if (c >= diffs)
					{
						doSend = false; //dont send
					}
					else
					{
						doSend = true; //send
					}
				} catch (Exception e)
				{
					LogHelper.LogGPSError("[GPSLocationManager.performGPSStrategyLogic]" + e + "   "
							+ Arrays.toString(e.getStackTrace()));
					doSend = false;
				}
			}
			else //we never recorded GPS position, dont do anything (just a precaution)
			{
				doSend = false; //dont send
			}
			
			if (doSend)
			{
				
				//DELETE ***WINDOWS SYNCED GPS POSITIONS FROM THE GPSOp
				System.out.println("Delete previously sent GPS rows");
				// Rows already marked sent are deleted before composing, and marking runs after
				// composing. Rows packaged in this round therefore remain until a later round
				// deletes them.
				GPSOp.deleteSentRowsFromGPSTable();	
				//END OF DELETE ***SYNCED MA rows from MASend op

				Date maSendReportMoment = new Date();

				//compose SQL rows for the GPS service with ALL unsent GPS rows in one MASend row and insert new row in MASend op
				String MASendSQLRowForGPS = GPSManager.composeMASendRowForGPS(DateOp
						.toXmlString(maSendReportMoment));
				// A null or empty composition skips the insert, but marking and sending still run.
				if (MASendSQLRowForGPS != null && !MASendSQLRowForGPS.equals(""))
					MaSendOp.insertMASendRow(MASendSQLRowForGPS, maSendReportMoment);
				//END - compose SQL rows for the GPS service with one MASend row and insert new row in MASend op
				
				//mark the composed GPS rows as synced = true
				GPSOp.markSentRowsFromGPSTable(maSendReportMoment);
				//end - mark all GPS rows as synced = true
				
				//send all UNSENT MASend rows (from MA table)
				System.out.println("Send to the WCF all the unsent MASend messages.");
				// Sends every unsent MASend row, not only the one inserted here.
				MASendAsyncTask.startMASendAsyncTask(false);
				//end - send all UNSENT MASend rows (from MA table)
			}
			// END OF SEND ALL NON SENT GPS POSITIIONS IF NEEDED
		}
	}
	
}
