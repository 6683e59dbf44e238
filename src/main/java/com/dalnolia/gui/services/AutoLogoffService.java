/*
 * Runs an inactivity check each time a repeating wake-up alarm fires; start registers the alarm
 * and stop cancels it. Each run compares the cached last-touch time, written by setTouchTimestamp,
 * with the exit timeout from general settings. Once the timeout is reached, the run queues a
 * logoff message, starts sending, sets the exit flags in AppContext and brings DummyActivity to
 * the front. While the screen stays off, a run counter calls NotificationHandler.initLockWCF
 * instead. A wake lock taken in the constructor covers the start of each run until a second,
 * per-instance lock takes over for the rest of onHandleIntent.
 */
package com.dalnolia.gui.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.PowerManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.simon.gui.dialogs.DummyActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AutoLogoffService extends IntentService {
	
	private static final String LAST_TOUCH_TIMESTAMP_KEY =  "AUTOLOGOFF_LAST_TOUCH";
	private static final String REENTER_PASSWORD_KEY = "AUTOLOGOFF_REENTER_PASSWORD";
	
	private static final String LOCK_NAME_STATIC = "AutoLogoffService.Static";
	private static PowerManager.WakeLock mLockStatic = null;
	/**
	 * In seconds; used both as the alarm period and to turn the notification delay into a run
	 * count.
	 */
	private static long SERVICE_INTERVAL = 30L; // 30 sec
	/**
	 * Seconds (12 * 60 = 720). Dividing by SERVICE_INTERVAL gives 720 / 30 = 24 runs.
	 */
	private static float NOTIFICATION_WHEN_NO_ACTIVITY = 12f*60f; // 12 min
	/**
	 * Static, so the count carries over from one service instance to the next.
	 */
	private static int mLoopCounter = 0;
	
	private static final String LOCK_NAME_LOCAL = "AutoLogoffService.Local";
	private PowerManager.WakeLock mLockLocal = null;
	
	private static final Object mRunLock = new Object();
	/**
	 * Guarded by mRunLock; true while one onHandleIntent is doing the check.
	 */
	private static volatile boolean mIsRunning = false;

	public AutoLogoffService()
	{
		super("AutoLogoffService");
		
		// Keeps the CPU awake from construction until onHandleIntent has taken its own lock.
		initLockStatic();
		if (mLockStatic != null)
		{
			mLockStatic.acquire();
		}
	}
	
	private synchronized static void initLockStatic()
	{
		if (mLockStatic == null)
		{
			try
			{
				PowerManager pm = (PowerManager)AppContext.getContext().getSystemService(Context.POWER_SERVICE);
				mLockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
				mLockStatic.setReferenceCounted(true);
			}
			catch (Exception ex)
			{ }
		}
	}
	
	private void initLockLocal()
	{
		if (mLockLocal == null)
		{
			try
			{
				PowerManager pm = (PowerManager)AppContext.getContext().getSystemService(Context.POWER_SERVICE);
				mLockLocal = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_LOCAL);
				mLockLocal.setReferenceCounted(true);
			}
			catch (Exception ex)
			{ }
		}
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{	
		initLockLocal();
		
		if (mLockLocal != null)
		{
			mLockLocal.acquire();
		}
		
		// The static lock is released only after the local lock is held, so there is no moment
		// without a wake lock.
		if (mLockStatic != null && mLockStatic.isHeld())
		{
			mLockStatic.release();
		}
		
		// --> only one instance should be running at a time. if another instance is already running, drop out here.
		boolean wasStarted = false;
		synchronized (mRunLock)
		{
			// Runs are also refused once inactivityExit is set, so a second logoff is not queued
			// while that flag stays true.
			if (!mIsRunning && !AppContext.inactivityExit)
			{
				mIsRunning = true;
				wasStarted = true;
			} 
		}
		if (!wasStarted)
		{
			// The early return must release the local lock itself, because the finally block below
			// does not cover this path.
			if (mLockLocal != null && mLockLocal.isHeld())
			{
				mLockLocal.release();
			}
			return;
		}
		
		try
		{
			// prüfen, ob Exit notwendig ist...
			Date now = new Date();
			long lastActivityUnixTimestampInSec = getTouchTimestamp();
			long nowUnixTimestampInSec = now.getTime() / 1000L;		
			
			// 0 means no touch timestamp is stored
			if (lastActivityUnixTimestampInSec > 0L)
			{
				// The counter advances only while a touch timestamp exists.
				mLoopCounter++;
				
				// Both values are seconds. For example, a last touch at 1000 and now at 1400 give
				// 400; exit fires if getExitTimeout() is 400 or less.
				float diffInSeconds = (float)(nowUnixTimestampInSec - lastActivityUnixTimestampInSec);
				
				GeneralSettingsOp.RowData settingsData = GeneralSettingsOp.getRow();
				
				PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
				
				if (diffInSeconds >= settingsData.getExitTimeout())
				{
					// calculates the current time
					now = new Date();
					
					// automatically send a logoff message
					try
					{					
						String sendXML = MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(now), "Logoff", 0L, 0L, 0L, "Autologoff due to no activity");
						// A failure to compose or store the logoff row is only logged, so the exit
						// steps below still run.
						MaSendOp.insertMASendRow(sendXML, now);
					}
					catch (Exception ex)
					{
						LogHelper.LogError("AutoLogoffService.onStart error while sending Logoff message.", ex);
					}
					
					// send data
					MASendAsyncTask.startMASendAsyncTask(false);
					
					AppContext.exitWakeUp();					
					
					// Both flags are set before DummyActivity starts. inactivityExit also blocks
					// every later run at the entry check.
					AppContext.goToExit = true;
					AppContext.inactivityExit = true;
					
					// start DummyActivity
					Intent dummy = new Intent().setClass(this, DummyActivity.class);
					dummy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dummy.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(dummy);
				}
				else if (!pm.isScreenOn() && mLoopCounter >= (NOTIFICATION_WHEN_NO_ACTIVITY/(float)SERVICE_INTERVAL))
				{
					mLoopCounter = 0;
					NotificationHandler.initLockWCF();		
				}
				else if (pm.isScreenOn())
				{
					// Screen-on resets the count, so only uninterrupted screen-off runs reach the
					// threshold.
					mLoopCounter = 0;
				}			
			}
		}
		catch (SQLException ex)
		{
			LogHelper.LogError("AutoLogoff DB error.", ex);
		}
		catch (Exception ex)
		{
			LogHelper.LogError("AutoLogoff error.", ex);
		}
		finally
		{
			// --> release the lock for this instance
			if (mLockLocal != null && mLockLocal.isHeld())
			{
				mLockLocal.release();
			}
			
			// --> signalize to new instances that this instance is not active anymore
			synchronized (mRunLock)
			{
				// Cleared in finally, so an exception cannot leave later runs refused forever.
				mIsRunning = false;
			}
		}
	}	
	
	private static PendingIntent getStartServicePendingIntent()
	{
		PendingIntent pendingIntent = null;
		try
		{
			Intent i = new Intent(AppContext.getContext(), AutoLogoffService.class);
			// The same intent and request code 0 give start and stop the same PendingIntent, which
			// lets cancel match the alarm. Returns null if creation throws.
			pendingIntent = PendingIntent.getService(AppContext.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		catch (Exception ex)
		{	}
		
		return pendingIntent;
	}
	
	public static void start()
	{
		try
		{
			long currentTimeSystem = System.currentTimeMillis();
			// The first alarm fires 10 s from now and then repeats every 30 000 ms. RTC_WAKEUP
			// wakes the device for it.
			long timeToFirstAlarm = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
			long startTime = currentTimeSystem + timeToFirstAlarm;
			long serviceIntervalMillis = TimeUnit.MILLISECONDS.convert(SERVICE_INTERVAL, TimeUnit.SECONDS);
			
			AlarmManager alarmManager = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, serviceIntervalMillis, getStartServicePendingIntent());
		}
		catch (Exception ex)
		{
			LogHelper.LogError("AutoLogoffService failed to start.", ex);
		}
	}
	
	public static void stop()
	{		
		try
		{
			// alarm deregistrieren
			PendingIntent tempIntent = getStartServicePendingIntent();
			AlarmManager alarmManager = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
			// Both the alarm and the PendingIntent are cancelled, and the service is then stopped,
			// each step in its own try so one failure does not skip the others.
			alarmManager.cancel(tempIntent);
			// Intent deregistrieren, zur Sicherheit
			tempIntent.cancel();
			
		}
		catch (Exception ex)
		{
			
		}
		
		try
		{
			// service stoppen
			AppContext.getContext().stopService(new Intent(AppContext.getContext(), AutoLogoffService.class));
		}
		catch (Exception ex)
		{
			
		}
	}
	
	public static long getTouchTimestamp()
	{
		// Seconds since the epoch; 0 when nothing is cached, which onHandleIntent treats as "skip
		// the check".
		Long res = (Long)CacheStore.get(LAST_TOUCH_TIMESTAMP_KEY);
		if (res != null)
		{
			return res.longValue();
		}
		return 0;
	}
	
	public static void setTouchTimestamp()
	{
		// Milliseconds are truncated to whole seconds, matching the now / 1000 used in
		// onHandleIntent.
		long now = TimeUnit.SECONDS.convert((new Date()).getTime(), TimeUnit.MILLISECONDS);
		CacheStore.set(LAST_TOUCH_TIMESTAMP_KEY, now);
	}
	
	public static boolean getIsReenterPasswordShown()
	{
		// Returns false when the flag was never set.
		Boolean res = (Boolean)CacheStore.get(REENTER_PASSWORD_KEY);
		if (res != null)
		{
			return res.booleanValue();
		}
		return false;
	}
	
	public static void setIsReenterPasswordShown(boolean simonReenterPasswordIsShown)
	{
		 CacheStore.set(REENTER_PASSWORD_KEY, simonReenterPasswordIsShown);
	}

}
