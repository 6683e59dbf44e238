/*
 * Tells an observer that the web socket state changed, listening through LocalBroadcastManager for
 * WsService's state-changed action. It always uses the application context from AppContext, so
 * callers pass no Context. The observer is held weakly, and the receiver unregisters itself on the
 * first broadcast after the observer has been collected.
 */
package com.dalnolia.app.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.simon.ws.WsService;

import java.lang.ref.WeakReference;

public class WebSocketStateBroadcastReceiver extends BroadcastReceiver {
    private WeakReference<IWebSocketStateObserver> mWeakObserver;

    public WebSocketStateBroadcastReceiver(final IWebSocketStateObserver observer) {
        mWeakObserver = new WeakReference<IWebSocketStateObserver>(observer);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final IWebSocketStateObserver observer = mWeakObserver.get();

        if (observer != null) {
            // The intent's contents are not read. The observer gets only the notice that the state
            // changed.
            observer.onWebSocketStateChanged();
        } else {
            // Self-removal stops later broadcasts from reaching a receiver whose observer no
            // longer exists.
            unregisterReceiver();
        }
    }

    /**
     * There is no registration flag, so calling this twice registers the same receiver twice.
     */
    public void registerReceiver() {
        LocalBroadcastManager.getInstance(AppContext.getContext())
                .registerReceiver(this, new IntentFilter(WsService.BROADCAST_INTENT_ACTION_NAME_STATE_CHANGED));
    }

    public void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(this);
        } catch (Exception ex) {
            // ignore
        }
    }
}
