/*
 * Detects changes to today's plannings for the logged-in user and shows a notification that counts
 * them. initNotificationHandler registers a local broadcast receiver for
 * EVENT_LAUNCH_NOTIFICATION, snapshots the current row id list into prevPlanningDataVector and
 * queues an accepted message for each planning. Each such broadcast runs NotificationBuilder,
 * which compares a fresh row id list with the snapshot. It adds to inserted, updated and deleted
 * lists kept in CacheStore between runs. When something changed, it replaces the snapshot, stores
 * the lists, broadcasts CHANGED_PLANNING_LISTS_CHANGED and posts or cancels notification 2500.
 * initLockWCF separately takes a 30-second wake lock and schedules a sanity check.
 */
package com.dalnolia.gui.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.simon.gui.activities.ChangedPlanningActivity;
import com.dalnolia.simon.ws.WsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationHandler {
	
	private static final String LOCK_NAME_WCF = "NotificationHandler.WCF";
	private static PowerManager.WakeLock mLockWCF = null;
	/**
	 * Milliseconds; passed to acquire, after which the lock releases itself.
	 */
	private static long NOTIFICATION_LOCK_TIMEOUT = 30000; // 30 sec
	
	private static final String LOCK_NAME_LOCAL = "NotificationHandler.LOCAL";
	private static PowerManager.WakeLock mLockLocal = null;
	
	public static String EVENT_LAUNCH_NOTIFICATION = "launch_notification";
	
	/**
	 * Row ids from the last comparison. While it is null, initNotificationHandler does its setup
	 * and the first showNotification only takes a baseline.
	 */
	private static List<RowIdOp.RowData> prevPlanningDataVector = null;

    private static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
    		// run() is called directly, not on a new thread, so the comparison and its database
    		// reads happen on the thread that delivers the broadcast.
    		new NotificationBuilder().run();
        }
    };


	
	public static void initLockWCF()
	{		
		// Creation, the timed acquire and the sanity check happen only while mLockWCF is null.
		if (mLockWCF == null)
		{
			try
			{ 
				PowerManager pm = (PowerManager)AppContext.getContext().getSystemService(Context.POWER_SERVICE);
				mLockWCF = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_WCF);
				mLockWCF.setReferenceCounted(true);
				
				if (mLockWCF != null)
				{
					mLockWCF.acquire(NOTIFICATION_LOCK_TIMEOUT);
				}
				
				WsService.scheduleSanityCheck();
			}
			catch (Exception ex)
			{ }
		}
	}
	
	private static void initLockLocal()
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
	
	public static void initNotificationHandler()
	{
		if(prevPlanningDataVector == null)
		{
			// Registration sits inside the null check on prevPlanningDataVector, which is set just
			// after, so the receiver is not registered twice by repeated calls.
			LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mMessageReceiver, new IntentFilter(NotificationHandler.EVENT_LAUNCH_NOTIFICATION));
			
			// for first run of notification handler initialize prev planning data vector 
			String todayDateTime = DateOp.toShortString(new Date());
			// This list is the baseline that the first broadcast-driven comparison diffs against.
			prevPlanningDataVector = PlanningOp.getRowIdList(todayDateTime, AppPreferences.getLoggedInUserId());		
			
			// send confirm info for all planWo
			List<String> singleUpdateMsgs = new ArrayList<String>();
			Date now = new Date();		
			for(RowIdOp.RowData rowData : prevPlanningDataVector) 
			{				
				// One accepted update per planning, all stamped with the same time and bundled
				// into a single update-table message.
				String singleUpdateMsg = PlanningOp.composeSingleTableUpdateMessagePlanningAccepted(rowData.getRowId(), AppPreferences.getLoggedInUserId(), now);
				singleUpdateMsgs.add(singleUpdateMsg);			
			}
			
			String updateTableMsg = MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(now), singleUpdateMsgs, null);
			MaSendOp.insertMASendRow(updateTableMsg, now);
	        
	        // Starts sending the row just queued along with any other pending rows.
	        MASendAsyncTask.startMASendAsyncTask(false);	        	        
		}
	}

	
	private static class NotificationBuilder implements Runnable 
	{
		@Override
		public void run() 
		{	
			LogHelper.LogDebug("NotificationBuilder: START.");
			
			// The local lock is reference counted; the single acquire here is matched by the
			// release in finally, even if showNotification throws.
			initLockLocal();
			if (mLockLocal != null)
			{
				mLockLocal.acquire();
			}
			
			try
			{
				showNotification();
			}
			catch (Exception ex)
			{
				LogHelper.LogError("NotificationBuilder.run error.", ex);
			}
			finally
			{
				if (mLockLocal != null && mLockLocal.isHeld())
				{
					mLockLocal.release();
				}			
			}
			
			LogHelper.LogDebug("NotificationBuilder: END.");
		}
		
		//------------------------------------------------------------------------------------------------------------------------
		private static void showNotification() 
		{
	        long loggedInUserId = AppPreferences.getLoggedInUserId();
	        
	        // check-out && check-in alte und neue Pläne befüllen, falls vorhanden
	        List<PlanningOp.RowData> updatedData = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.updatedPlannings");
	        List<PlanningOp.RowData> insertedData = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.insertedPlannings");
	        List<PlanningOp.RowData> deletedData = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.deletedPlannings");
	        
	        // Ids in the skip list are left out of insert and update detection only. The deletion
	        // pass further down does not consult it.
	        List<Long> skip = (List<Long>) CacheStore.get("com.dalnolia.app.dao.PlanningOp.PlanningIdsToSkip");
	        
	        if(updatedData == null)
	        {
	        	updatedData = new ArrayList<>();
	        }
	        if(insertedData == null)
			{
	        	insertedData = new ArrayList<>();
			}
	        if(deletedData == null)
			{
	        	deletedData = new ArrayList<>();
			}
	        
	        String todayDateTime = DateOp.toShortString(new Date());
	        List<RowIdOp.RowData> currentRowIdList = PlanningOp.getRowIdList(todayDateTime, loggedInUserId);	
	        
	        // ersten Planliste
	        if(prevPlanningDataVector == null)
			{
	        	// Without a baseline, this run only records the current list and posts or cancels
	        	// the notification from the cached lists.
	        	prevPlanningDataVector = currentRowIdList;
				
				buildNotification(updatedData, insertedData, deletedData);
				
			}
	        // alle weiteren Planlisten
	        else
	        {
	        	boolean somethingChanged = false;
		        for(int j = 0; j < currentRowIdList.size(); j++)
		        {
					long id = currentRowIdList.get(j).getRowId();
					
					// whether the planning is already in the old list
					boolean foundRowData = false;
					// plannings from the skip list are not checked
					if (skip == null || !skip.contains(id))
					{
						// überprüfe ob aktueller Plan schon in der alten Liste vorhanden ist und ob er geändert wurde
						for(RowIdOp.RowData prevRowId : prevPlanningDataVector) 
				        {
							// changed planning in planning list
							if(prevRowId.getRowId() == id)
							{				
								// A row id found in both lists whose RowData is not equal counts
								// as changed.
								if(!currentRowIdList.get(j).equals((prevRowId)))
								{
									boolean changeDetected = true;
									
									// remove existing entries of this planning from the updated list
									if(updatedData.size() > 0)
									{
										// Entries for this id are dropped first, so the freshly
										// read row added below replaces them.
										for(int u = 0; u < updatedData.size(); u++)
										{
											if(updatedData.get(u).getRowId() == prevRowId.getRowId())
											{
												updatedData.remove(u);
											}
										}
									}
									
									// changed plan should not be found in inserted or deleted lists
									if(changeDetected && !insertedData.contains(PlanningOp.getRow(prevRowId.getRowId())) && !deletedData.contains(PlanningOp.getRow(prevRowId.getRowId())))
									{									
										updatedData.add(PlanningOp.getRow(prevRowId.getRowId()));
										
										// planning was found
										foundRowData = true;
										// jetzt sind die Listen geändert (einmal reicht, um zu sehen, dass wir aktualisieren müssen)
										somethingChanged = true;
									}
									// planning was inserted or deleted
									else
									{
										// planning was found
										foundRowData = true;
									}
								}
								else
								{
									// planning was found
									foundRowData = true;
								}
							}
				        }
						
						// new planning, add it to the inserted list unless it is already there
						if(!foundRowData)
						{
							// Duplicates are detected by row id, so an insertion already listed
							// from an earlier run is not added or counted again.
							boolean bDoAdd = true;
							for(PlanningOp.RowData d : insertedData)
							{
								if(d.getRowId() == id)
								{
									bDoAdd = false;
								}
							}
							if (bDoAdd)
							{
								insertedData.add(PlanningOp.getRow(id));
								// jetzt sind die Listen geändert (einmal reicht, um zu sehen, dass wir aktualisieren müssen)
								somethingChanged = true;
							}
						}
					}
		        }
	
		        
		        // neue Liste kam ohne ein Plan aus der alten Liste zurück, finde raus welche pläne fehlen und trage sie in die deleted liste ein
		        for(RowIdOp.RowData prevRowId : prevPlanningDataVector) 
		        {
		        	boolean foundRowData = false;
		        	for(RowIdOp.RowData currentRowId : currentRowIdList)
		        	{
		        		if(currentRowId.getRowId() == prevRowId.getRowId())
		        		{
		        			foundRowData = true;
		        		}
		        	}
		        	
		        	// plan was deleted
		        	if(!foundRowData)
		        	{
		        		boolean bDoAdd = true;
		        		for(PlanningOp.RowData d : deletedData)
		    			{
		    				if(d.getRowId() == prevRowId.getRowId())
		    				{
		    					bDoAdd = false;
		    				}
		    			}
	        			if (bDoAdd)
		        		{
		        			// Example: a planning inserted since the last notification and now
		        			// gone is just removed from inserted. One in updated moves to deleted
		        			// unless its work order has a finishing user id. Any other planning
		        			// goes to deleted only if not reported finished.
		        			if(insertedData.contains(PlanningOp.getRow(prevRowId.getRowId())))
			        		{
		        				insertedData.remove(PlanningOp.getRow(prevRowId.getRowId()));
		        			}
		        			else if(updatedData.contains(PlanningOp.getRow(prevRowId.getRowId())))
		        			{
		        				updatedData.remove(PlanningOp.getRow(prevRowId.getRowId()));
		        				
		        				WorkOrderOp.RowData woData = WorkOrderOp.getRow(prevRowId.getRowId());
		        				// planning is not reported finished and goes to the deleted planning list
		        				if (woData.getReportedFinishedUserId() == 0)
		        				{
		        					deletedData.add(PlanningOp.getRow(prevRowId.getRowId()));
		        				}
		        			}
			        		else
			        		{
			        			WorkOrderOp.RowData woData = WorkOrderOp.getRow(prevRowId.getRowId());
			        			// planning already reported finished, this is not a change
			        			if (woData.getReportedFinishedUserId() != 0)
			        			{
			        				// Skipping here also leaves somethingChanged untouched, so a
			        				// finished planning alone does not trigger a notification.
			        				continue;
			        			}
			        			deletedData.add(PlanningOp.getRow(prevRowId.getRowId()));
			        		}
			        		somethingChanged = true;
		        		}
		        	}
		        }
		        
		        // build notification if something changed
		       if(somethingChanged)
		       {
		       		// override old vector with new data
		    	   	prevPlanningDataVector = currentRowIdList;
		    	   	// write changed planning rows to cache store, to be available for processing, triggered by notification event
		    	   	CacheStore.set("NotificationHandler.updatedPlannings", updatedData);
		    	   	CacheStore.set("NotificationHandler.insertedPlannings", insertedData);
		    	   	CacheStore.set("NotificationHandler.deletedPlannings", deletedData);
		    	   
		        	Intent launchIntent = new Intent(ChangedPlanningActivity.CHANGED_PLANNING_LISTS_CHANGED);
		        	// Tells ChangedPlanningActivity to reload the lists just written to
		        	// CacheStore.
		        	LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(launchIntent);
		        	
		        	// if something changed build Notification
		        	buildNotification(updatedData, insertedData, deletedData);
		       }
	        }
	        
		}
		
		private static void buildNotification(List<PlanningOp.RowData> updatedData, List<PlanningOp.RowData> insertedData, List<PlanningOp.RowData> deletedData)
		{
			// With all three lists empty, notification 2500 is cancelled. The same id is used by
			// notify below, so a new post replaces the old one.
			if(updatedData.isEmpty() && insertedData.isEmpty() && deletedData.isEmpty())
			{
				// cancel notification
				NotificationManager notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(2500);
			}
			else
			{

				// Example: 2 inserted, 1 updated and 0 deleted give "2 new, 1 updated", using the
				// translated words.
				StringBuilder message = new StringBuilder();
				message.append("");
				if(!insertedData.isEmpty())
				{
					message.append(insertedData.size());
					message.append(" ");
					message.append(AppPreferences.getTranslation("new"));
				}
				if(!updatedData.isEmpty())
				{
					if(message.length() != 0)
					{
						message.append(", ");
					}
					message.append(updatedData.size());
					message.append(" ");
			        message.append(AppPreferences.getTranslation("updated"));
				}
				if(!deletedData.isEmpty())
				{
					if(message.length() != 0)
					{
						message.append(", ");
					}
					message.append(deletedData.size());
					message.append(" ");
					message.append(AppPreferences.getTranslation("deleted"));
				}
			   
			    Intent notifiIntent = new Intent(AppContext.getContext(), ChangedPlanningActivity.class);
			    notifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    // The request code comes from the current time cut to an int. The PendingIntent
			    // matching this code is cancelled first, so the getActivity below creates a fresh
			    // one.
			    int requestID = (int)System.currentTimeMillis();
			    PendingIntent pendingIntentCancel = PendingIntent.getActivity(AppContext.getContext(), requestID, notifiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			    pendingIntentCancel.cancel();

				Intent i = new Intent(AppContext.getContext(), ChangedPlanningActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getContext(), requestID, i, PendingIntent.FLAG_UPDATE_CURRENT);
				
			    NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContext.getContext(), "simon_channel_01")
				        .setContentTitle(AppPreferences.getTranslation("Simon Planning Change!"))
				        .setContentText(message.toString())
				        .setSmallIcon(R.drawable.notification_icon)
						.setContentIntent(pendingIntent);
			    
			    NotificationManager notificationManager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

				// From Android 8 a channel is required, and its id must match the one given to the
				// builder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
				{
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel("simon_channel_01", "simple simon", importance);
					mChannel.setDescription("Simple Simon");
					mChannel.enableLights(true);
					mChannel.setLightColor(Color.RED);					
					mChannel.enableVibration(true);
					mChannel.setVibrationPattern(new long[]{ 100, 200, 300 });					
					notificationManager.createNotificationChannel(mChannel);
				}					
			    
				Notification not = builder.build();
			    
			    // Lights, vibration and sound are switched on the built Notification: a green LED
			    // 300 ms on and 1000 ms off. FLAG_AUTO_CANCEL removes the notification when
			    // tapped.
			    not.defaults |= Notification.DEFAULT_LIGHTS;
			    not.ledARGB = 0xff00ff00;
			    not.ledOnMS = 300;
			    not.ledOffMS = 1000;
			    
			    not.defaults |= Notification.DEFAULT_VIBRATE;
			    not.defaults |= Notification.DEFAULT_SOUND;
			    
			    not.flags |= Notification.FLAG_SHOW_LIGHTS;
			    not.flags |= Notification.FLAG_AUTO_CANCEL;
			    
			    notificationManager.notify(2500, not);
			}
		    
		}
	}
    
}
