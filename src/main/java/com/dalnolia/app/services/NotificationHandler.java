/*
 * Watches today's planning rows for the logged-in user and posts one system notification that
 * counts how many were added, changed or removed. initNotificationHandler registers a
 * local-broadcast receiver and takes the first snapshot of row ids; it also queues an
 * accepted-planning update for each of those rows and starts the send task. Each later
 * EVENT_LAUNCH_NOTIFICATION broadcast runs NotificationBuilder under a wake lock, which compares a
 * fresh snapshot against prevPlanningDataVector. The three change lists are kept in CacheStore, so
 * they carry over between runs. When the lists change, a CHANGED_PLANNING_LISTS_CHANGED broadcast
 * is sent before the notification is posted under id 2500.
 */
package com.dalnolia.app.services;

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
	/**
	 * Milliseconds (30 s) after which the lock taken in initLockWCF releases itself; nothing in
	 * this class releases that lock explicitly.
	 */
	static private long NOTIFICATION_LOCK_TIMEOUT = 30 * 1000;
	static private final String LOCK_NAME_WCF = "NotificationHandler.WCF";
	private static PowerManager.WakeLock mLockWCF = null;
	
	/**
	 * Creates and acquires the WCF wake lock once per process: later calls see a non-null lock and
	 * do nothing, and that includes not scheduling the sanity check again. Exceptions are
	 * swallowed. A failure before the lock is assigned lets the next call try again, but a failure
	 * after that point does not.
	 */
	public static void initLockWCF() {
		if (mLockWCF == null) {
	        try {	        	
	        	Context context = AppContext.getContext();
	           	PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mLockWCF = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_WCF);
				mLockWCF.setReferenceCounted(true);

	           	if (mLockWCF != null)
		           	mLockWCF.acquire(NOTIFICATION_LOCK_TIMEOUT);
	           	
                WsService.scheduleSanityCheck();
	        } catch (Exception ex) {
	        } 			
		}
	}
	
	/**
	 * Action string for the local broadcast that triggers a rebuild. Senders must use this exact
	 * value, because the receiver's filter is built from it.
	 */
	public static String EVENT_LAUNCH_NOTIFICATION = "launch_notification";
	/**
	 * Today's planning rows as last seen. While it is null, initNotificationHandler still runs its
	 * body. showNotification replaces it only on its first run or when it finds a change.
	 */
	private static List<RowIdOp.RowData> prevPlanningDataVector = null;
	
	/**
	 * Runs the builder synchronously on the thread that delivers the broadcast, which for
	 * LocalBroadcastManager is the main thread.
	 */
	private static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new NotificationBuilder().run();
		}
	};
	
	private static final String LOCK_NAME_LOCAL = "NotificationHandler.LOCAL";
	// Held while the notification is being built.
	private static PowerManager.WakeLock mLockLocal = null;
	
	/**
	 * Lazily creates the local wake lock. It is reference counted, so every acquire in run must be
	 * matched by exactly one release.
	 */
	private static void initLockLocal() {
		if (mLockLocal == null) {
	        try {
	        	Context context = AppContext.getContext();
	           	PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	           	mLockLocal = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_LOCAL);
	           	mLockLocal.setReferenceCounted(true);
	        } catch (Exception ex) {
	        } 
		}
	}
	
	/**
	 * The body runs only while no snapshot exists, so repeated calls neither register the receiver
	 * twice nor resend the acceptance messages. The snapshot taken here is the baseline that the
	 * first broadcast compares against.
	 */
	public static void initNotificationHandler() {
		if (prevPlanningDataVector == null) {
			LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mMessageReceiver, new IntentFilter(EVENT_LAUNCH_NOTIFICATION));
	
			prevPlanningDataVector = PlanningOp.getRowIdList(DateOp.toShortString(new Date()), AppPreferences.getLoggedInUserId());
		    
		    // Marks every planning of today as accepted
		    List<String> changedPlanningRows = new ArrayList<String>();
		    // One timestamp is shared by every row update and by the message envelope, so the
		    // whole batch carries the same mutation time.
		    Date mutationTime = new Date();
		    for(RowIdOp.RowData rowId : prevPlanningDataVector) {  	
		    	String row = PlanningOp.composeSingleTableUpdateMessagePlanningAccepted(rowId.getRowId(), AppPreferences.getLoggedInUserId(), mutationTime);
		    	changedPlanningRows.add(row);
		    }
		    
		    // Creates an update table message and inserts it into the MaSend table
		    MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(mutationTime), changedPlanningRows, null), mutationTime);
			  
		    // Starts the data transfer task
		    MASendAsyncTask.startMASendAsyncTask(false);
		}
	}

	/**
	 * Handles one rebuild per broadcast. run holds the local wake lock around showNotification,
	 * and any exception is logged rather than thrown.
	 */
	private static class NotificationBuilder implements Runnable {
		
		@Override
		public void run() {
		    LogHelper.LogDebug("NotificationBuilder: START.");
	  	
    		initLockLocal();
    		if (mLockLocal != null)
    			mLockLocal.acquire();			
		    
		    try {
				showNotification();
		    } catch (Exception ex) {
		    	LogHelper.LogError("NotificationBuilder.run error.", ex);
		    } finally {
		    	// Releasing only a held lock keeps the finally block from throwing when creating
		    	// or acquiring the lock failed.
		    	if (mLockLocal != null && mLockLocal.isHeld())
		    		mLockLocal.release();
		    }
		    
	    	LogHelper.LogDebug("NotificationBuilder: END.");
		}

	  /**
	   * Compares the current rows with the previous snapshot by row id. Ids found only in the
	   * current list are inserts, ids in both whose data differ are updates, and ids found only in
	   * the previous list are deletes. For example, previous {1,2,3} and current {2,3',4} give
	   * insert 4, update 3 and delete 1. The merged lists are written back only when something
	   * changed.
	   */
	  private static void showNotification() {
 		long userId = AppPreferences.getLoggedInUserId();

      List<PlanningOp.RowData> CachedupdatedPlannings = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.updatedPlannings");
      List<PlanningOp.RowData> CachedinsertedPlannings = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.insertedPlannings");
      List<PlanningOp.RowData> CacheddeletedPlannings = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.deletedPlannings");

      // Ids in this cached list are left out of insert and update detection, but they can still be
      // reported as deleted.
      List<Long> mPlanningIdsToSkip = (List<Long>) CacheStore.get("com.dalnolia.app.dao.PlanningOp.PlanningIdsToSkip");
      
      if (CachedupdatedPlannings == null) CachedupdatedPlannings = new ArrayList<PlanningOp.RowData>();
      if (CachedinsertedPlannings == null) CachedinsertedPlannings = new ArrayList<PlanningOp.RowData>();
      if (CacheddeletedPlannings == null) CacheddeletedPlannings = new ArrayList<PlanningOp.RowData>();

      List<RowIdOp.RowData> currentPlanningDataVector = PlanningOp.getRowIdList(DateOp.toShortString(new Date()), userId);

      if (prevPlanningDataVector == null)
      {
        // When there is no baseline yet, the current rows become the baseline and the cached lists
        // are shown as they are, without any comparison.
        prevPlanningDataVector = currentPlanningDataVector;
        buildNotification(CachedupdatedPlannings, CachedinsertedPlannings, CacheddeletedPlannings);
      }
      else {
      Boolean modified = false;

      // update, insert
      for(int cRow = 0; cRow<currentPlanningDataVector.size(); cRow++)
      {
      	long currRowId = currentPlanningDataVector.get(cRow).getRowId();

      	if(mPlanningIdsToSkip != null && mPlanningIdsToSkip.contains(currRowId)) {
      		continue;
      	}
      	
      	// Set when the row was already known before
      	Boolean autoadd = false;
      	
        // autoadd ends up true whenever the id was in the previous snapshot, changed or not. Only
        // ids missing from it reach the insert branch.
        for(RowIdOp.RowData prevRD : prevPlanningDataVector)
        {
					if(prevRD.getRowId() == currRowId)
					{
                  //update
                  if(!currentPlanningDataVector.get(cRow).equals(prevRD))
                  {
                  	Boolean appendUpdated = true;
                    // Any earlier update entry for this id is removed before the fresh row is
                    // added, so the list holds the latest copy. A row already listed as inserted
                    // or deleted is not also listed as updated.
                    for(int i=0; i<CachedupdatedPlannings.size(); i++)
                    	if(CachedupdatedPlannings.get(i).getRowId() == prevRD.getRowId())
                    	{
                    		CachedupdatedPlannings.remove(i);
                    	}
                    if( appendUpdated && !CachedinsertedPlannings.contains(PlanningOp.getRow(prevRD.getRowId())) && !CacheddeletedPlannings.contains(PlanningOp.getRow(prevRD.getRowId())) )
                    {
                          CachedupdatedPlannings.add(PlanningOp.getRow(prevRD.getRowId()));

                          autoadd=true;
                          modified=true;
                          // This continue only moves on to the next previous row, skipping the
                          // autoadd assignment below, which has already been done above.
                          continue;
                     	}
                  }
						autoadd=true;
					}
        }

        //insert
        if(!autoadd) {
                // An id already in the inserted list is not added again; otherwise the row is
                // fetched fresh through PlanningOp.getRow.
                Boolean appendInserted = true;
                for(PlanningOp.RowData crd : CachedinsertedPlannings)
                      	if(crd.getRowId() == currRowId)
                      		appendInserted = false;

                if(appendInserted) {
                  CachedinsertedPlannings.add(PlanningOp.getRow(currRowId));

                  modified=true;
                }
        }
      } 

      //delete
      for(int pRow = 0; pRow<prevPlanningDataVector.size(); pRow++)
      {
			  long prevRowId = prevPlanningDataVector.get(pRow).getRowId();

				// A previous id that is missing from the current snapshot counts as deleted,
				// unless it is already in the deleted list.
				Boolean deleted = true;
			  for(RowIdOp.RowData rd : currentPlanningDataVector)
			  if(rd.getRowId() == prevRowId)
			    deleted = false;

        if(deleted) {
					Boolean appendDeleted = true;
					for(PlanningOp.RowData crd : CacheddeletedPlannings)
					if(crd.getRowId() == prevRowId)
					  appendDeleted = false;

					if(appendDeleted)
					{
              // A row that was listed as inserted and has now disappeared is just dropped from the
              // inserted list, with no delete entry. An updated row that disappears moves to the
              // deleted list only when its work order's getReportedFinishedUserId() is 0.
              if(CachedinsertedPlannings.contains(PlanningOp.getRow(prevRowId)))
              {
                  CachedinsertedPlannings.remove(PlanningOp.getRow(prevRowId));
              }
            	else if(CachedupdatedPlannings.contains(PlanningOp.getRow(prevRowId)))
            	{
              	CachedupdatedPlannings.remove(PlanningOp.getRow(prevRowId));

              	if(WorkOrderOp.getRow(prevRowId).getReportedFinishedUserId() == 0)
                  CacheddeletedPlannings.add(PlanningOp.getRow(prevRowId));
            	} 
              else
              {
                // A planning whose work order was reported finished is not reported as deleted
                if(WorkOrderOp.getRow(prevRowId).getReportedFinishedUserId() != 0)
                  continue;
                CacheddeletedPlannings.add(PlanningOp.getRow(prevRowId));
              }
							// modified is set in the inserted and updated cases even when nothing
							// is added to the deleted list. The last path reaches here only after
							// adding, because a non-zero finished user id makes it continue first.
							modified=true;
					}
        } 
      }

      if(modified)
      {
        // The baseline moves only when something changed, so a run with no change keeps comparing
        // against the older snapshot.
        prevPlanningDataVector = currentPlanningDataVector;

        // The lists are stored before the broadcast, so a receiver reading CacheStore sees the new
        // contents.
        CacheStore.set("NotificationHandler.updatedPlannings", CachedupdatedPlannings);
        CacheStore.set("NotificationHandler.insertedPlannings", CachedinsertedPlannings);
        CacheStore.set("NotificationHandler.deletedPlannings", CacheddeletedPlannings);

        Intent intent = new Intent(ChangedPlanningActivity.CHANGED_PLANNING_LISTS_CHANGED);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);

        buildNotification(CachedupdatedPlannings,CachedinsertedPlannings,CacheddeletedPlannings);
      }
    }
 	  }
	
	  /**
	   * When all three lists are empty, notification 2500 is cancelled. Otherwise the text lists
	   * the non-empty counts in the fixed order inserted, updated, deleted, with a comma only
	   * between parts that are present. With 2 inserted, 0 updated and 1 deleted it reads "2
	   * <new>, 1 <deleted>", where each word is the translation of that key.
	   */
	  private static void buildNotification(List<PlanningOp.RowData> updatedPlannings, List<PlanningOp.RowData> insertedPlannings, List<PlanningOp.RowData> deletedPlannings)
	  {
	
        NotificationManager notificationManager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (updatedPlannings.isEmpty() && insertedPlannings.isEmpty() && deletedPlannings.isEmpty()) {
          notificationManager.cancel(2500);
        } else {
          StringBuilder report = new StringBuilder("");

          if(!insertedPlannings.isEmpty())
          {
            report.append(insertedPlannings.size());
          	report.append(" ");
          	report.append(AppPreferences.getTranslation("new"));
          }
          
          if(!updatedPlannings.isEmpty())
            {
            	if(report.length() != 0)
            		report.append(", ");
                report.append(updatedPlannings.size());
              	report.append(" ");
                report.append(AppPreferences.getTranslation("updated"));            
            }
          
          if(!deletedPlannings.isEmpty())
          {
          	if(report.length() != 0)
          		report.append(", ");
            report.append(deletedPlannings.size());
          	report.append(" ");
            report.append(AppPreferences.getTranslation("deleted"));
          }

          Intent resultIntent = new Intent(AppContext.getContext(), ChangedPlanningActivity.class);
          resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

          PendingIntent pendingIntent = null;
          // The request code is the current millisecond time cast to int, keeping only its low 32
          // bits. The first PendingIntent under that code is cancelled. A new one with
          // REORDER_TO_FRONT is then made under the same code, so tapping the notification brings
          // an existing ChangedPlanningActivity forward.
          int notificationId = (int)System.currentTimeMillis();
          // Cancels any pending intent already registered under this request code
          pendingIntent = PendingIntent.getActivity(AppContext.getContext(), notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          pendingIntent.cancel();

          resultIntent = new Intent(AppContext.getContext(), ChangedPlanningActivity.class);
          resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

          pendingIntent = PendingIntent.getActivity(AppContext.getContext(), notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       
          NotificationCompat.Builder builder;
          // From API 26 a notification must belong to a channel, so the channel is created before
          // posting. Creating a channel that already exists with the same id does not duplicate
          // it.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              String channelId = "simon_channel_01";
              // The user-visible name of the channel.
              CharSequence channelName = "simple simon";

              builder = new NotificationCompat.Builder(AppContext.getContext(),channelId)
                      .setContentTitle(AppPreferences.getTranslation("Simon Planning Change!"))
                      .setContentText(report.toString())
                      .setSmallIcon(R.drawable.notification_icon)
                      .setContentIntent(pendingIntent);

              NotificationManager notificationManager1 = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

              String description = "Simple Simon";
              int importance = NotificationManager.IMPORTANCE_HIGH;
              NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

              // Configure the notification channel.
              mChannel.setDescription(description);
              mChannel.enableLights(true);

              // Sets the notification light color for notifications posted to this
              // channel, if the device supports this feature.
              mChannel.setLightColor(Color.RED);
              mChannel.enableVibration(true);
              mChannel.setVibrationPattern(new long[]{100, 200, 300});
              notificationManager1.createNotificationChannel(mChannel);

              Notification notification = builder.build();
              // The legacy defaults, LED fields and flags are set on the built object. On API 26
              // and later the channel's own light and vibration settings take precedence over
              // them.
              notification.defaults |= Notification.DEFAULT_LIGHTS;
              notification.ledARGB = Color.GREEN;
              notification.ledOnMS = 300;    // length of time the LED will be on in milliseconds.
              notification.ledOffMS = 1000;   // length of time the LED will be off in milliseconds.

              notification.defaults |= Notification.DEFAULT_VIBRATE;
              notification.defaults |= Notification.DEFAULT_SOUND;
              notification.flags |= Notification.FLAG_SHOW_LIGHTS;
              notification.flags |= Notification.FLAG_AUTO_CANCEL;
              // FLAG_AUTO_CANCEL removes the notification when it is tapped. Posting under the
              // fixed id 2500 replaces any earlier planning notification instead of stacking a new
              // one.
              notificationManager.notify(2500, notification);
          } else {
              // NotificationCompat ignores the channel id on versions that have no channels.
              Notification notification = new NotificationCompat.Builder(AppContext.getContext(), "simon_channel_01")
                      .setContentTitle(AppPreferences.getTranslation("Simon Planning Change!"))
                      .setContentText(report.toString())
                      .setSmallIcon(R.drawable.notification_icon)
                      .setContentIntent(pendingIntent)
                      .build();

              notification.defaults |= Notification.DEFAULT_LIGHTS;
              notification.ledARGB = Color.GREEN;
              notification.ledOnMS = 300;    // length of time the LED will be on in milliseconds.
              notification.ledOffMS = 1000;   // length of time the LED will be off in milliseconds.

              notification.defaults |= Notification.DEFAULT_VIBRATE;
              notification.defaults |= Notification.DEFAULT_SOUND;
              notification.flags |= Notification.FLAG_SHOW_LIGHTS;
              notification.flags |= Notification.FLAG_AUTO_CANCEL;
              notificationManager.notify(2500, notification);
          }
		}
	  }

		}
}
