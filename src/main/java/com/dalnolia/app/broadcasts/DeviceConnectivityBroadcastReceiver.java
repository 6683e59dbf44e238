/*
 * Reports changes in network connectivity to an observer that the receiver holds only weakly. It
 * registers on the given Context for the system CONNECTIVITY_CHANGE broadcast, not through a local
 * manager. On each broadcast it ignores the intent's contents and asks
 * DeviceFeatureManager.isConnected() for the current state.
 */
package com.dalnolia.app.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnolia.app.common.DeviceFeatureManager;

import java.lang.ref.WeakReference;

public class DeviceConnectivityBroadcastReceiver extends BroadcastReceiver {
    private WeakReference<IDeviceConnectivityObserver> mWeakObserver;

    public DeviceConnectivityBroadcastReceiver(final IDeviceConnectivityObserver observer) {
        mWeakObserver = new WeakReference<IDeviceConnectivityObserver>(observer);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final IDeviceConnectivityObserver observer = mWeakObserver.get();

        if (observer != null) {
            observer.onDeviceConnectivityChanged(DeviceFeatureManager.isConnected());
        }
    }

    public void registerReceiver(final Context context) {
        if (context != null) {
            // A null context skips registration. Nothing tracks whether this receiver is already
            // registered.
            context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    public void unregisterReceiver(final Context context) {
        try {
            if (context != null) {
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered, and the catch below absorbs it.
                context.unregisterReceiver(this);
            }
        } catch (Exception ex) {
            // ignore
        }
    }
}
