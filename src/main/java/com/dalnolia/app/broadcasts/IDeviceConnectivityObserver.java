/*
 * Callback taking the current connected state after a connectivity change.
 */
package com.dalnolia.app.broadcasts;

public interface IDeviceConnectivityObserver {
    void onDeviceConnectivityChanged(final boolean isConnected);
}
