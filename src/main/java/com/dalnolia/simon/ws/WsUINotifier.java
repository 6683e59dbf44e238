package com.dalnolia.simon.ws;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalnolia.app.common.LogHelper;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Forwards WsService data notifications for the given tables to a screen on the main thread.
 * The owner implements WsService.DataReceivedListener and gets its onDataReceived(tableName).
 * start() registers with WsService, stop() unregisters and drops pending notifications. While
 * paused, notifications are kept (one per table) and start() queues them again, so
 * hasMessages(0) right after start() tells the owner that data arrived while it was paused.
 */
public class WsUINotifier extends Handler implements WsService.DataReceivedListener {
    private static final int WHAT_DATA_RECEIVED = 0;

    private final WeakReference<Object> mOwner;
    private final String[] mTableNames;
    private final Set<String> mHeld = new LinkedHashSet<String>();
    private boolean mStarted = false;
    private boolean mPaused = false;

    public WsUINotifier(Object owner, String... tableNames) {
        super(Looper.getMainLooper());
        mOwner = new WeakReference<Object>(owner);
        mTableNames = tableNames;
    }

    public synchronized void start() {
        mStarted = true;
        mPaused = false;
        WsService.registerDataReceivedListener(this, mTableNames);
        for (String tableName : mHeld) {
            sendMessage(obtainMessage(WHAT_DATA_RECEIVED, tableName));
        }
        mHeld.clear();
    }

    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void stop() {
        mStarted = false;
        mPaused = false;
        WsService.unregisterDataReceivedListener(this);
        removeMessages(WHAT_DATA_RECEIVED);
        mHeld.clear();
    }

    /**
     * Called by WsService for the registered tables; owners may call it to force a refresh.
     */
    @Override
    public synchronized void onDataReceived(String tableName) {
        if (!mStarted) {
            return;
        }
        if (mPaused) {
            mHeld.add(tableName);
        } else {
            sendMessage(obtainMessage(WHAT_DATA_RECEIVED, tableName));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != WHAT_DATA_RECEIVED) {
            return;
        }
        String tableName = (String) msg.obj;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            if (mPaused) {
                mHeld.add(tableName);
                return;
            }
        }
        Object owner = mOwner.get();
        if (owner instanceof WsService.DataReceivedListener) {
            try {
                ((WsService.DataReceivedListener) owner).onDataReceived(tableName);
            } catch (Exception e) {
                LogHelper.LogError("WsUINotifier.handleMessage error.", e);
            }
        }
    }
}
