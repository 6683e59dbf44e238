/*
 * Passes the progress and completion broadcasts of DataCleanupTask on to an observer that the
 * receiver holds only weakly. registerReceiver subscribes this receiver to the task's action
 * through LocalBroadcastManager. onReceive then sends each matching intent to
 * onDataCleanupProgress or onDataCleanupFinished. mIsRegistered stops a second registration until
 * unregisterReceiver clears it. Once the observer has been garbage collected, broadcasts are
 * ignored.
 */
package com.dalnolia.app.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.tasks.DataCleanupTask;

import java.lang.ref.WeakReference;

public class DataCleanupTaskReceiver extends BroadcastReceiver {
    private WeakReference<IDataCleanupTaskObserver> mWeakObserver;
    /**
     * Set only by registerReceiver and cleared by unregisterReceiver, so repeated register calls
     * add the receiver once.
     */
    private boolean mIsRegistered = false;

    public DataCleanupTaskReceiver(IDataCleanupTaskObserver observer) {
        mWeakObserver = new WeakReference<IDataCleanupTaskObserver>(observer);
    }

    public void registerReceiver(final Context context) {
        if (!mIsRegistered) {
            mIsRegistered = true;

            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(this, new IntentFilter(DataCleanupTask.BROADCAST_INTENT_ACTION_NAME));
        }
    }

    public void unregisterReceiver(final Context context) {
        try {
            // The flag is cleared before unregistering, and any exception from the manager is
            // swallowed, so a later registerReceiver can always register again.
            mIsRegistered = false;

            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final IDataCleanupTaskObserver observer = mWeakObserver.get();

        if (observer != null &&
                intent != null &&
                intent.getAction().equalsIgnoreCase(DataCleanupTask.BROADCAST_INTENT_ACTION_NAME)) {
            // The presence of the row id extra marks a progress update. An intent without it means
            // the cleanup finished. A missing row count reads as 0.
            if (intent.hasExtra("CLEANUP_ROW_ID")) {
                final long rowId = intent.getLongExtra("CLEANUP_ROW_ID", 0);
                final long rowCount = intent.getLongExtra("CLEANUP_TABLE_ROW_COUNT", 0);

                observer.onDataCleanupProgress(rowId, rowCount);
            } else {
                observer.onDataCleanupFinished();
            }
        }
    }
}
