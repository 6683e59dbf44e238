/*
 * Passes SyncDataTask's local broadcasts to an observer that the receiver holds only weakly. It
 * registers through LocalBroadcastManager for the task's action, with mIsRegistered guarding
 * against registering twice. Each matching intent hands its "TableName" extra to
 * onSyncDataReceived. Broadcasts are ignored once the observer has been collected.
 */
package com.dalnolia.app.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.tasks.SyncDataTask;

import java.lang.ref.WeakReference;

public class SyncDataTaskBroadcastReceiver extends BroadcastReceiver {
    private WeakReference<ISyncDataTaskObserver> mWeakObserver;
    private boolean mIsRegistered = false;

    public SyncDataTaskBroadcastReceiver(ISyncDataTaskObserver observer) {
        mWeakObserver = new WeakReference<ISyncDataTaskObserver>(observer);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final ISyncDataTaskObserver observer = mWeakObserver.get();

        if (observer != null &&
                intent != null &&
                intent.getAction().equalsIgnoreCase(SyncDataTask.BROADCAST_INTENT_ACTION_NAME)) {
            // Null when the broadcast has no "TableName" extra, and the observer still receives
            // that null.
            final String tableName = intent.getStringExtra("TableName");

            observer.onSyncDataReceived(tableName);
        }
    }

    public void registerReceiver(final Context context) {
        if (!mIsRegistered) {
            // The flag is set before registering, so repeated calls register once until
            // unregisterReceiver clears it.
            mIsRegistered = true;

            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(this, new IntentFilter(SyncDataTask.BROADCAST_INTENT_ACTION_NAME));
        }
    }

    public void unregisterReceiver(final Context context) {
        try {
            // The flag is cleared before the attempt, and any exception from the manager is
            // swallowed.
            mIsRegistered = false;

            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (Exception e) {
        }
    }
}
