package com.dalnolia.app.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DataCleanupOp;

/**
 * Runs cleanup on its own thread. While the thread runs it holds the instance, so the weak entry
 * in CacheStore stays non-null and marks a run in progress. Once the instance is collected, a new
 * run may start.
 */
public class DataCleanupTask implements Runnable {
	// static members:
	public static final String BROADCAST_INTENT_ACTION_NAME = DataCleanupTask.class.getName();
	// intent extras:
	public static final String BROADCAST_INTENT_CLEANUP_TABLE_ROW_ID = "CLEANUP_ROW_ID";
	/**
	 * Both extras are put as long values, so receivers must read them as longs.
	 */
	public static final String BROADCAST_INTENT_CLEANUP_TABLE_ROW_COUNT = "CLEANUP_TABLE_ROW_COUNT";

	// task instance stored in CacheStore (instance global shared among threads):
	private static final String CACHE_STORE_INSTANCE_KEY = DataCleanupTask.class.getName();

	// cleanup batch:
	private static final int CLEANUP_BATCH_SIZE = 50;
	
	// private members:
	// flag for running/stop:
	private volatile boolean mIsCancelled = false;
	
	// make the constructor private:
	private DataCleanupTask() {
		// nothing to do here...
	}
	
	/**
	 * Start the task only on demand.
	 */
	public static synchronized void execute() {
		// get task weak ref:
		DataCleanupTask task = CacheStore.getWeak(CACHE_STORE_INSTANCE_KEY, (DataCleanupTask) null);
		// if no task is running then start a new one:
		if (task == null) {

			// Stored in CacheStore before the thread starts. A second execute() call that comes in
			// before the thread is scheduled then sees the entry and does not start a second run.
			task = new DataCleanupTask();
			// add the task to the store as weak ref:
			CacheStore.setWeak(CACHE_STORE_INSTANCE_KEY, task);
			
			try {
				Thread cleanupThread = new Thread(task);
				cleanupThread.start();
			} catch (Exception e) {
				LogHelper.LogError("DataCleanupTask: execute task exception.", e);
			}
		}
	}
	
	public static synchronized void stopTask() {
		// check if the task is running and stop it:
		DataCleanupTask task = CacheStore.getWeak(CACHE_STORE_INSTANCE_KEY, (DataCleanupTask) null);
		if (task != null) {
			task.cancel();
		}
	}
	
	public static boolean isRunning() {
		return (CacheStore.getWeak(CACHE_STORE_INSTANCE_KEY, (DataCleanupTask) null) != null);
	}
	
	private void cancel() {
		mIsCancelled = true;
	}

	@Override
	public void run() {

		try {

			LicenseManager.LicenseData licenseData = AppContext.getLicenseData();
			if (licenseData != null && licenseData.getIsValid()) {
				cleanupDatabase();
			}
			
		} catch (Exception e) {
			LogHelper.LogError("DataCleanupTask - exception while executing cleanup.", e);
		} finally {
			
			// Sent in every case, even with an invalid license or after an exception. It has no
			// extras, which sets it apart from the per-row progress broadcasts.
			final Intent intent = new Intent(BROADCAST_INTENT_ACTION_NAME);
			// execute:
			LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
		}		
	}

	private void cleanupDatabase() {
		try {

			for (DataCleanupOp.RowData cleanupRow : DataCleanupOp.getCleanupList()) {
				// Checked before each row, so a cancel or exit leaves the rows after it untouched.
				if (mIsCancelled || AppContext.goToExit) return;

				long rowCount = DataCleanupOp.getCountCleanupRows(cleanupRow.getRowId());
				// report progress:
				sendNotification(cleanupRow.getRowId(), rowCount);

				// do delete:
				while (!mIsCancelled && !AppContext.goToExit && DataCleanupOp.doCleanup(cleanupRow.getRowId(), CLEANUP_BATCH_SIZE) > 0) {
					// Counted again after each batch of up to 50 deletions, so receivers see the
					// count go down.
					rowCount = DataCleanupOp.getCountCleanupRows(cleanupRow.getRowId());
					// report progress:
					sendNotification(cleanupRow.getRowId(), rowCount);
				}
				
				// check if all cleaned up:
				rowCount = DataCleanupOp.getCountCleanupRows(cleanupRow.getRowId());
				// A row is marked finished only when nothing is left. A row stopped part way stays
				// unfinished, so a later run goes on with it.
				if (rowCount == 0) {
					// set cleanup complete:
					DataCleanupOp.setCleanupFinished(cleanupRow.getRowId());
				}
				// report final progress:
				sendNotification(cleanupRow.getRowId(), rowCount);
			}
			
		} catch (Exception e) {
			LogHelper.LogError("DataCleanupTask - exception.", e);
		}
	}
	
	private void sendNotification(long rowId, long rowCount) {

		final Intent intent = new Intent(BROADCAST_INTENT_ACTION_NAME);
		// put extras:
		intent.putExtra(BROADCAST_INTENT_CLEANUP_TABLE_ROW_ID, rowId);
		intent.putExtra(BROADCAST_INTENT_CLEANUP_TABLE_ROW_COUNT, rowCount);
		// execute:
		LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
	}
}
