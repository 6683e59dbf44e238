/*
 * Runs an Android foreground service that keeps a WebSocket connection to a server open through
 * WsClient, exchanges XML messages that are compressed and Base64 encoded, and starts data
 * synchronization when the server asks for it. onStartCommand creates the thread pool, the
 * main-looper ServiceHandler, the broadcast receivers and a 60-second keep-alive check. Socket
 * opening always passes through the handler on the main thread, which hands a WsProcessOpeningTask
 * to the pool. processPacket decodes incoming packets for WsProcessIncomingTask, which records
 * confirmations in a shared queue and wakes WsProcessOutgoingTask threads waiting on
 * mConfirmationSync. Connectivity changes, closed events, missing confirmations and server
 * Disconnect commands all close the socket and reopen it after a delay.
 */
package com.dalnolia.simon.ws;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ApplicationNotification;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.SmartCompress;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.app.tasks.SyncDataTask;
import com.dalnolia.util.WsClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jwebsocket.api.WebSocketClientEvent;
import org.jwebsocket.api.WebSocketClientTokenListener;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.WebSocketException;

/**
 * Implements the jWebSocket token listener so that WsClient.addListener(this) in openWebSocket
 * routes the connection callbacks (processOpened, processClosed, processPacket) to the running
 * instance. Static state is shared between the static API and the instance, and separate lock
 * objects guard the socket, the handler and the confirmations.
 */
public class WsService extends Service implements WebSocketClientTokenListener {


    //region Members
    /// <summary>
    /// The interval in seconds used to check if the WebSocket connection needs to be closed and reopened.
    /// </summary>
    private final static long KEEP_ALIVE_CHECK_DELAY = 60;

    /// <summary>
    /// The maximum quiet time (in seconds) of a connection before sending a keep alive message
    /// to server.
    /// </summary>
    private final static long KEEP_ALIVE_MESSAGE_DELAY = 180;

    /// <summary>
    /// The maximum time (in seconds) to keep waiting for a message's confirmation.
    /// </summary>
    private final static long CONFIRMATION_TIMEOUT = 15;

    /// <summary>
    /// Estimated value for the time (in seconds) it takes to connect.
    /// </summary>
    private final static long CONNECT_LATENCY = 5;
    /**
     * Seconds before a WHAT_WEB_SOCKET_CHECK message posted by scheduleSanityCheck is handled;
     * converted to 10000 ms when posted.
     */
    private final static long MANUAL_KEEP_ALIVE_DELAY = 10;
    /**
     * Seconds before a WHAT_START_SYNC_TASK message posted by scheduleSanityCheck is handled,
     * which is 5000 ms.
     */
    private final static long MANUAL_SYNC_DELAY = 5;
    /**
     * Action of the local broadcast sent on each coalesced state change; it is the fully qualified
     * class name, so receivers filter on WsService.class.getName().
     */
    public final static String BROADCAST_INTENT_ACTION_NAME_STATE_CHANGED = WsService.class.getName();
    /**
     * Monitor on which outgoing tasks wait for confirmations. It is notified when a confirmation
     * arrives and when the socket is closed, so waiters re-check their state in both cases.
     */
    private final static Object mConfirmationSync = new Object();
    /**
     * Static so that the static scheduleSanityCheck can post to it. It is replaced on each
     * onStartCommand and must only be read or written while holding mServiceUIHandlerLock.
     */
    private static Handler mServiceUIHandler;
    /**
     * Holds the opening task from its construction until its run ends. While it is non-null,
     * openWebSocket declines to start another open and closeWebSocket does nothing.
     */
    private static WsProcessOpeningTask mOpenTask = null;
    /**
     * Serializes openWebSocket, closeWebSocket, the opening task's registration and the keep-alive
     * check, so a close cannot interleave with an open decision.
     */
    private static final Object mSocketSyncLock = new Object();
    private static final Object mServiceUIHandlerLock = new Object();
    /**
     * Time the last sync message was queued by the keep-alive check or checkWebSocket. It drives
     * the 180-second quiet rule and lets checkWebSocket discard checks made stale by newer
     * traffic.
     */
    private static Date mLastKeepAliveMessage = new Date();
    /**
     * Time of the last received packet, set before decoding. It starts at DateOp.EMPTY_DATE until
     * the first packet arrives and is returned by getLastContact.
     */
    private static Date mLastMessageReceived = DateOp.EMPTY_DATE;
    /**
     * Maps weakly held data listeners to their table filter, where an empty list means every
     * table. Entries whose listener has been collected are pruned whenever the map is iterated.
     */
    private static ConcurrentMap<WsWeakReference<DataReceivedListener>, List<String>> mDataListenerMap =
            new ConcurrentHashMap<>(2);

    /**
     * Holds a single weakly referenced state subscriber; each registration replaces the previous
     * one.
     */
    private static WsWeakReference<WsWebSocketStateListener> mWebSocketStateSubscriber =
            new WsWeakReference<WsWebSocketStateListener>(null);

    /**
     * Cached pool that runs the opening, incoming and outgoing tasks. It is also used as the
     * monitor around isShutdown checks, so no task is submitted while a shutdown is in progress.
     */
    private ExecutorService mServiceThreadPool = null;
    /**
     * Ids of received confirmations not yet claimed by a waiting outgoing task. It is recreated on
     * every onStartCommand, which drops any ids left unclaimed.
     */
    private ConcurrentLinkedQueue<Long> mConfirmationsReceived = null;
    private ScheduledExecutorService mKeepAliveScheduler = null;
    /**
     * Prevents a second fixed-delay keep-alive schedule; shutdownKeepAlive clears it so the next
     * start schedules again.
     */
    private boolean mKeepAliveScheduled = false;
    private BroadcastReceiver mConnectivityReceiver = null;
    private BroadcastReceiver mSyncDataTaskReceiver = null;
    //endregion

    //region Static Methods
    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started and stopped through the static
        // methods.
        return null;
    }

    /**
     * Returns early when isRunning reports the service as already running. A failure to start is
     * logged, not thrown.
     */
    public static void startService() {
        if (isRunning())
            return;
        try {
            AppContext.getContext().startService(new Intent(AppContext.getContext(), WsService.class));
        } catch (Exception e) {
            LogHelper.LogError("WsService.startService error.", e);
        }
        LogHelper.LogDebug("WsService started.");
    }

    public static void stopService() {
        try {
            AppContext.getContext().stopService(new Intent(AppContext.getContext(), WsService.class));
        } catch (Exception e) {
            LogHelper.LogError("WsService.stopService error.", e);
        }
        LogHelper.LogDebug("WsService stopped.");
    }

    /**
     * Scans the running services for this class name and stops at the first match. It counts as
     * running when it was started with a positive activeSince or is restarting. Any exception
     * yields false.
     */
    public static boolean isRunning() {
        boolean isRunning = false;
        try {
            for (ActivityManager.RunningServiceInfo service :
                                                    ((ActivityManager) AppContext.getContext().getSystemService(
                                                            Context.ACTIVITY_SERVICE)).getRunningServices(
                                                            Integer.MAX_VALUE)) {
                if (WsService.class.getName().equals(service.service.getClassName())) {
                    isRunning = (service.started && (service.activeSince > 0)) || (service.restarting > 0);
                    break;
                }
            }
        } catch (Exception e) {
            LogHelper.LogError("WsService.isRunning error.", e);
        }
        return isRunning;
    }

    /**
     * Returns the shared timestamp of the last received packet, which is DateOp.EMPTY_DATE before
     * any packet arrives.
     */
    public static Date getLastContact() {
        return mLastMessageReceived;
    }
    //endregion

    //region Start / Stop Methods

    /**
     * Schedules the periodic keep alive check if it is not already scheduled.
     */
    synchronized private void startKeepAlive() {
        // Because the method synchronizes on the instance and checks this flag, repeated
        // onStartCommand calls add no further schedules.
        if (mKeepAliveScheduled)
            return;
        try {
            // A scheduler left shut down by shutdownKeepAlive cannot accept tasks, so a new
            // single-thread scheduler replaces it.
            if ((mKeepAliveScheduler == null) || mKeepAliveScheduler.isShutdown() || mKeepAliveScheduler.isTerminated()) {
                mKeepAliveScheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // With a fixed delay, the first check runs 60 seconds after scheduling and each later
            // one 60 seconds after the previous check ends, so a slow check never overlaps the
            // next.
            mKeepAliveScheduler.scheduleWithFixedDelay(new WsProcessKeepAlive(), KEEP_ALIVE_CHECK_DELAY, KEEP_ALIVE_CHECK_DELAY, TimeUnit.SECONDS);
            // The flag is set only after scheduling succeeds; if scheduling throws, a later call
            // tries again.
            mKeepAliveScheduled = true;
        } catch (Exception e) {
            LogHelper.LogError("WsService.startKeepAlive error.", e);
        }
    }

    /**
     * Stops the periodic check and interrupts it if it is running. Exceptions are ignored and the
     * flag is cleared in finally, so a later startKeepAlive always reschedules.
     */
    private void shutdownKeepAlive() {
        try {
            // shutdownNow returns the tasks that had not started; the wait of up to 10 seconds is
            // made only when such tasks were queued.
            List<Runnable> tasks = mKeepAliveScheduler.shutdownNow();
            if ((tasks != null) && (!tasks.isEmpty())) {
                mKeepAliveScheduler.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
        } finally {
            mKeepAliveScheduled = false;
        }
    }

    /**
     * Unregisters first so that repeated onStartCommand calls do not leave duplicate receivers.
     * Both receivers hold the service weakly.
     */
    private void RegisterReceiver() {
        UnregisterReceiver();
        mConnectivityReceiver = new ServiceConnectivityReceiver(this);
        registerReceiver(mConnectivityReceiver,
                         new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Registered with the local broadcast manager because SyncDataTask reports completed
        // tables through in-process broadcasts filtered on its action name.
        mSyncDataTaskReceiver = new SyncDataTaskReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mSyncDataTaskReceiver,
                new IntentFilter(SyncDataTask.BROADCAST_INTENT_ACTION_NAME));
    }

    /**
     * Each receiver is released in its own try block, so a failure on the first still releases the
     * second; both fields are nulled either way.
     */
    private void UnregisterReceiver() {
        try {
            if (mConnectivityReceiver != null) {
                unregisterReceiver(mConnectivityReceiver);
            }
        } catch (Exception e) {
        } finally {
            mConnectivityReceiver = null;
        }  //Guess its ok if receiver was never registered

        try {
            if (mSyncDataTaskReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncDataTaskReceiver);
            }
        } catch (Exception e) {
        } finally {
            mSyncDataTaskReceiver = null;
        }  //Guess its ok if receiver was never registered
    }

    /**
     * Runs the same teardown as onDestroy before delegating to the Context implementation. The
     * pool is shut down first so its running tasks are interrupted and no new ones are accepted
     * while the receivers, keep-alive check and socket are torn down.
     */
    @Override
    public boolean stopService(Intent name) {
        LogHelper.LogDebug("WsService.stopService start.");
        try {
            mServiceThreadPool.shutdownNow();
        } catch (Exception ex) {
        }
        SyncDataTask.stopTask();
        UnregisterReceiver();
        shutdownKeepAlive();
        closeWebSocket();
        try {
            synchronized (mServiceUIHandlerLock) {
                if (mServiceUIHandler != null) {
                    // Drops pending open and check messages so the main-thread handler does not
                    // reopen the socket after teardown.
                    mServiceUIHandler.removeMessages(ServiceHandler.WHAT_WEB_SOCKET_OPEN);
                    mServiceUIHandler.removeMessages(ServiceHandler.WHAT_WEB_SOCKET_CHECK);
                }
            }
        } catch (Exception ex) {
        }
        try {
            // Gives interrupted tasks up to CONFIRMATION_TIMEOUT (15 seconds) to finish before the
            // foreground notification is removed.
            mServiceThreadPool.awaitTermination(CONFIRMATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception ex) {
        }
        stopForeground(true);
        LogHelper.LogDebug("WsService.stopService end.");
        return super.stopService(name);
    }

    /**
     * Releases everything onStartCommand set up: pool, sync task, receivers, keep-alive check,
     * socket and pending handler messages. It then waits up to 15 seconds for pool threads before
     * leaving the foreground.
     */
    @Override
    public void onDestroy() {
        LogHelper.LogDebug("WsService.onDestroy start.");
        try {
            mServiceThreadPool.shutdownNow();
        } catch (Exception ex) {
        }
        SyncDataTask.stopTask();
        UnregisterReceiver();
        shutdownKeepAlive();
        closeWebSocket();
        try {
            synchronized (mServiceUIHandlerLock) {
                if (mServiceUIHandler != null) {
                    mServiceUIHandler.removeMessages(ServiceHandler.WHAT_WEB_SOCKET_OPEN);
                    mServiceUIHandler.removeMessages(ServiceHandler.WHAT_WEB_SOCKET_CHECK);
                }
            }
        } catch (Exception ex) {
        }
        try {
            mServiceThreadPool.awaitTermination(CONFIRMATION_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception ex) {
        }
        stopForeground(true);
        super.onDestroy();
        LogHelper.LogDebug("WsService.onDestroy end.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the application is exiting or has no context, the service stops itself and returns
        // START_NOT_STICKY so the system does not recreate it.
        if (AppContext.goToExit || (AppContext.getContext() == null)) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        LogHelper.LogDebug("WsService.onStartCommand - start.");
        Notification notification = ApplicationNotification.build(
                AppPreferences.getTranslation(R.string.App_WS_WatchOfficeUpdates));
        // Enters the foreground with the translated notification before any work is set up.
        startForeground(ApplicationNotification.SERVICE_NOTIFICATION_ID, notification);

        // An existing pool is reused unless a previous teardown shut it down.
        if ((mServiceThreadPool == null) || mServiceThreadPool.isShutdown() || mServiceThreadPool.isTerminated()) {
            mServiceThreadPool = Executors.newCachedThreadPool();
        }
        mConfirmationsReceived = new ConcurrentLinkedQueue<Long>();
        synchronized (mServiceUIHandlerLock) {
            // A new handler bound to this instance replaces any earlier one, so static callers
            // post to the live service.
            mServiceUIHandler = new ServiceHandler(this);
        }
        // Nothing is opened here. The first open comes from a connectivity broadcast or from the
        // first keep-alive check, which recycles the socket when it is not open.
        RegisterReceiver();
        startKeepAlive();
        LogHelper.LogDebug("WsService.onStartCommnad - end.");
        // START_STICKY lets the system restart the service after it is killed, which calls
        // onStartCommand again.
        return Service.START_STICKY;
    }
    //endregion

    //region WebSocket Open / Close Methods
    private void openWebSocketDelayed() {
        // Uses CONNECT_LATENCY as the delay, so the open runs 5000 ms later.
        openWebSocketDelayed(TimeUnit.SECONDS.toMillis(CONNECT_LATENCY));
    }

    /**
     * Removes any pending open before posting, so only the latest request survives. For example,
     * calls at t=0 and t=1 s with the default delay give a single open at t=6 s. Nothing is posted
     * while the application is exiting.
     */
    private void openWebSocketDelayed(long delay) {
        synchronized (mServiceUIHandlerLock) {
            try {
                if (mServiceUIHandler != null) {
                    mServiceUIHandler.removeMessages(ServiceHandler.WHAT_WEB_SOCKET_OPEN);
                    if (!AppContext.goToExit) {
                        mServiceUIHandler.sendEmptyMessageDelayed(ServiceHandler.WHAT_WEB_SOCKET_OPEN, delay);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private void openWebSocket() {
        // Calls from other threads are re-posted through the handler (with the 5-second delay), so
        // the decision to open is always made on the main thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            openWebSocketDelayed();
            return;
        }
        // While offline nothing is scheduled here; a later connectivity broadcast or keep-alive
        // check asks again.
        if (AppContext.goToExit || (AppContext.getContext() == null) || (!DeviceFeatureManager.isConnected())) {
            return;
        }
        synchronized (mSocketSyncLock) {
            // Returns if an open is already in progress or the socket is already open.
            if ((mOpenTask != null) || WsClient.getIsOpen()) {
                return;
            }
            // The client is initialized once, and this service is registered as its listener at
            // the same time, so the connection callbacks reach processClosed and processPacket.
            if (!WsClient.getIsInitialized()) {
                LogHelper.LogDebug("WsService.openWebSocket - web socket client initializing ...");
                WsClient.init();
                // register state listener
                WsClient.addListener(this);
                LogHelper.LogDebug("WsService.openWebSocket - web socket client initialization complete.");
            }
            if (!WsClient.getIsOpen()) {
                // Checking isShutdown under the pool monitor keeps this submission from racing a
                // teardown. The task's constructor records itself in mOpenTask while
                // mSocketSyncLock is still held.
                synchronized (mServiceThreadPool) {
                    if (!mServiceThreadPool.isShutdown()) {
                        mServiceThreadPool.execute(new WsProcessOpeningTask());
                    }
                }
            }
        }
    }

    /// Cleanup WebSocket connection by closing it and release resources.
    private void closeWebSocket() {
        // Shares the socket lock with openWebSocket, so a close never runs between the open check
        // and the task's registration.
        synchronized (mSocketSyncLock) {
            try {
                LogHelper.LogDebug("WsService.closeWebSocket - close/cleanup web socket connection.");
                // While an opening task is pending or running, the close is skipped entirely, so a
                // connection being established is left alone.
                if (mOpenTask == null) {
                    try {
                        WsClient.removeListener(this);
                    } catch (Exception ex) {
                    }
                    try {
                        WsClient.close();
                    } catch (Exception ex) {
                    }
                    // The state change is posted through the handler and coalesced, so listeners
                    // get one notification even if processClosed also reports it.
                    notifyWebSocketStateChanged();
                    synchronized (mConfirmationSync) {
                        LogHelper.LogDebug(
                                "WsService.closeWebSocket: notify threads that the web socket has been closed.");
                        // Wakes every outgoing task waiting for a confirmation; each one then sees
                        // the socket closed and stops waiting instead of running out its 15-second
                        // budget.
                        mConfirmationSync.notifyAll();
                    }
                }
                LogHelper.LogDebug("WsService.closeWebSocket - close/cleanup web socket connection complete.");
                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    ///
    /// Restart the WebSocket connection by closing it and waiting for a delay before reconnecting.
    private void recycleWebSocket() {
        // Closes the socket and schedules an open 5 seconds later. If an open is in progress the
        // close does nothing, and the later open returns early because the socket is open or still
        // opening.
        closeWebSocket();
        openWebSocketDelayed();
    }
    //endregion

    //region WebSocket check methods
    synchronized public static void scheduleSanityCheck() {
        // The method is static and synchronized on the class, and it does nothing unless the
        // service is running and the application is not exiting.
        if (!isRunning() || AppContext.goToExit) {
            return;
        }
        try {
            synchronized (mServiceUIHandlerLock) {
                if (!AppContext.goToExit && (mServiceUIHandler != null) &&
                        (!mServiceUIHandler.hasMessages(ServiceHandler.WHAT_START_SYNC_TASK))) {
                    // Posts a sync start in 5 seconds unless one is already pending, so repeated
                    // calls within that window start a single sync.
                    mServiceUIHandler.sendEmptyMessageDelayed(ServiceHandler.WHAT_START_SYNC_TASK,
                                                              TimeUnit.SECONDS.toMillis(MANUAL_SYNC_DELAY));
                }
            }
        } catch (Exception ex) {
        }
        try {
            synchronized (mServiceUIHandlerLock) {
                if (!AppContext.goToExit && (mServiceUIHandler != null) && (!mServiceUIHandler.hasMessages(
                        ServiceHandler.WHAT_WEB_SOCKET_CHECK))) {
                    Message msg = mServiceUIHandler.obtainMessage(ServiceHandler.WHAT_WEB_SOCKET_CHECK);
                    Bundle data = new Bundle();
                    // The snapshot of both timestamps travels with the message, so checkWebSocket
                    // can tell whether any traffic happened during the 10-second delay.
                    data.putLong("LastKeepAlive", mLastKeepAliveMessage.getTime());
                    data.putLong("LastReceived", mLastMessageReceived.getTime());
                    msg.setData(data);
                    mServiceUIHandler.sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(MANUAL_KEEP_ALIVE_DELAY));
                    LogHelper.LogDebug(
                            "WsService.scheduleWebSocketCheck web socket check scheduled in seconds: " + MANUAL_KEEP_ALIVE_DELAY);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handles the delayed check on the main thread; a message without data is ignored.
     */
    private void checkWebSocket(Bundle data) {
        if (data == null) {
            return;
        }

        long lastKeepAlive = data.getLong("LastKeepAlive");
        long lastReceived = data.getLong("LastReceived");


        // Newer activity on either side makes the check unnecessary. For example, with
        // LastReceived at T and a packet arriving at T+3 s, mLastMessageReceived exceeds T and the
        // check is dropped.
        if ((mLastKeepAliveMessage.getTime() > lastKeepAlive) || (mLastMessageReceived.getTime() > lastReceived)) {
            LogHelper.LogDebug("WsService.checkWebSocket - request to kick start web socket communication too soon => ignored.");
            return;
        }

        synchronized (mServiceThreadPool) {
            if (!mServiceThreadPool.isShutdown() && !AppContext.goToExit) {
                LogHelper.LogDebug("WsService.checkWebSocket - kick start web socket communication.");
                // Updating the keep-alive time before queuing also delays the next periodic
                // keep-alive message by the 180-second span.
                mLastKeepAliveMessage = new Date();
                // If the socket is not open, the outgoing task stops at its open check without
                // marking a failure, so no recycle follows.
                mServiceThreadPool.execute(new WsProcessOutgoingTask(WsOutMessage.NewSyncMessage()));
            }
        }
    }
    //endregion

    //region WebSocket events Management
    ///
    /// Handler method invoked by the WebSocket instance when the connection is closed.
    /// @param event The event data.
    public void processClosed(org.jwebsocket.api.WebSocketClientEvent event) {
        // A close reported by the client notifies listeners and then schedules a reconnect 5
        // seconds later through recycleWebSocket.
        LogHelper.LogDebug("WsService.processClosed - websocket closed notification received.");
        notifyWebSocketStateChanged();
        LogHelper.LogDebug("WsService.processClosed - start websocket recycling.");
        recycleWebSocket();
    }

    ///
    /// Handler method invoked by the WebSocket instance when the connection is opening.
    /// @param event The event data.
    public void processOpening(org.jwebsocket.api.WebSocketClientEvent aEvent) {

    }

    ///
    /// Handler method invoked by the WebSocket instance when the connection is opened.
    /// @param event The event data.
    public void processOpened(org.jwebsocket.api.WebSocketClientEvent event) {
        // Only notifies listeners; the first sync message after opening is queued by
        // WsProcessOpeningTask.
        notifyWebSocketStateChanged();
    }

    ///
    /// Handler method invoked by the WebSocket instance when the connection is reconnecting.
    /// @param event The event data.
    public void processReconnecting(WebSocketClientEvent event) {
    }

    ///
    /// Handler method invoked by the WebSocket instance when a packet is received.
    /// @param event The event data.
    public void processPacket(org.jwebsocket.api.WebSocketClientEvent event, WebSocketPacket packet) {
        String xmlMessage = "";
        // The timestamp is set before decoding, so even a packet that fails to decode counts as
        // contact for the keep-alive rule and for checkWebSocket.
        mLastMessageReceived = new Date();
        try {
            LogHelper.LogDebug("WsService.processPacket - message received.");
            byte[] array = packet.getByteArray();
            // Reverses the outgoing encoding: Base64 decode, then decompress, then read as UTF-8
            // XML.
            array = SmartCompress.decompress(Base64.decode(array, Base64.DEFAULT));
            xmlMessage = new String(array, "UTF-8");
            LogHelper.LogDebug("WsService.processPacket - new message decompressed and decoded.");
        } catch (IOException e) {
            LogHelper.LogError(String.format("WsService.processPacket error. \nXmlMessage: %s\n", xmlMessage), e);
        } catch (Exception e) {
            LogHelper.LogError("WsService.processPacket error. \nXmlMessage: %s\n", e);
        }
        // A failed decode leaves the string empty, so nothing is queued for processing.
        if (xmlMessage.length() > 0) {
            // Parsing and reacting run on the pool, off the client's callback thread; after a
            // teardown has shut the pool down, packets are dropped.
            synchronized (mServiceThreadPool) {
                if (!mServiceThreadPool.isShutdown()) {
                    mServiceThreadPool.execute(new WsProcessIncomingTask(xmlMessage));
                }
            }
        }
    }

    ///
    /// Handler method invoked by the WebSocket instance when the token received from the server.
    /// @param event The event data.
    /// @param token The token object.
    public void processToken(org.jwebsocket.api.WebSocketClientEvent event, org.jwebsocket.token.Token token) {
    }
    //endregion

    public static void registerDataReceivedListener(DataReceivedListener listener, String... params) {
        // A null listener is ignored.
        if ((listener == null) || (mDataListenerMap == null)) {
            return;
        }
        try {
            WsWeakReference<DataReceivedListener> key = new WsWeakReference<>(listener);
            // Without table names the filter is an empty list, which notifyDataReceived treats as
            // matching every table. Otherwise the list is a fixed-size view of the given names.
            List<String> tableFilter = ((params == null) || (params.length <= 0)) ?
                                       new ArrayList<String>() :
                                       Arrays.asList(params);
            // putIfAbsent keeps the earlier filter when the map already holds a key equal to this
            // one, as WsWeakReference defines equality.
            mDataListenerMap.putIfAbsent(key, tableFilter);
        } catch (Exception ex) {
        }
    }

    /**
     * Walks the whole map, removing entries whose listener was collected, and removes the first
     * entry whose listener equals the argument, then stops; entries after it are not pruned on
     * this pass.
     */
    public static void unregisterDataReceivedListener(DataReceivedListener listener) {
        try {
            Iterator<Map.Entry<WsWeakReference<DataReceivedListener>, List<String>>> it =
                                                                mDataListenerMap.entrySet().iterator();
            while (it.hasNext()) {
                try {
                    Map.Entry<WsWeakReference<DataReceivedListener>, List<String>> listenerMap = it.next();
                    DataReceivedListener subscriber = listenerMap.getKey().get();
                    if (subscriber == null) {
                        it.remove();
                        continue;
                    }
                    if (subscriber.equals(listener)) {
                        it.remove();
                        break;
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called on the thread that delivers the local broadcast. Each listener whose filter is empty
     * or contains the table is called; an exception from one listener is swallowed so the rest are
     * still notified.
     */
    private void notifyDataReceived(String tableName) {
        try {
            Iterator<Map.Entry<WsWeakReference<DataReceivedListener>, List<String>>> it =
                                                                mDataListenerMap.entrySet().iterator();
            while (it.hasNext()) {
                try {
                    Map.Entry<WsWeakReference<DataReceivedListener>, List<String>> listenerMap = it.next();
                    DataReceivedListener subscriber = listenerMap.getKey().get();
                    if (subscriber == null) {
                        it.remove();
                        continue;
                    }
                    // invoke subscriber callback if there is no table filter or the provided table is on filter
                    List<String> tableFilter = listenerMap.getValue();
                    // For example, a listener registered with "Orders" is skipped when the table
                    // name is "Customers"; a listener registered with no names receives both.
                    if ((tableFilter == null) || tableFilter.isEmpty() || tableFilter.contains(tableName)) {
                        subscriber.onDataReceived(tableName);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void registerWebSocketStateListener(WsWebSocketStateListener subscriber) {
        // Replaces the previous subscriber; passing null leaves no subscriber.
        mWebSocketStateSubscriber = new WsWeakReference<WsWebSocketStateListener>(subscriber);
    }

    /**
     * Coalesces bursts of state changes: while a state message is pending, further calls add
     * nothing. For example, a close followed by processClosed within one second produces one
     * broadcast, sent 1000 ms after the first call.
     */
    private void notifyWebSocketStateChanged() {
        synchronized (mServiceUIHandlerLock) {
            if ((mServiceUIHandler != null) && !mServiceUIHandler.hasMessages(ServiceHandler.WHAT_SOCKET_STATE_CHANGED)) {
                mServiceUIHandler.sendEmptyMessageDelayed(ServiceHandler.WHAT_SOCKET_STATE_CHANGED, 1000);
            }
        }
    }

    /**
     * Starts SyncDataTask unless the application is exiting; failures are logged and not
     * propagated.
     */
    private void startSyncTask() {
        try {
            if (!AppContext.goToExit) {
                SyncDataTask.executeTask();
            }
        } catch (Exception e) {
            LogHelper.LogError("WsService.startSyncTask exception.", e);
        }
    }

    //region Public interface
    public interface WsWebSocketStateListener {
        /**
         * Called on the main thread by ServiceHandler after each coalesced state change.
         */
        void onStateChanged();

    }

    public interface DataReceivedListener {
        /**
         * Receives the table name carried in the "TableName" extra of the SyncDataTask broadcast.
         */
        public void onDataReceived(String dataName);
    }
    //endregion

    //region WsProcessOutgoingTask Class
    private class WsProcessOutgoingTask implements Runnable {
        /**
         * Set only when a confirmation wait is interrupted, because the InterruptedException
         * clears the thread's interrupt flag and this field keeps the fact.
         */
        private boolean mIsCanceled = false;
        /**
         * Messages are consumed from the front in the order given to the constructor.
         */
        private List<WsOutMessage> mQueuedMessages = null;

        /**
         * Copies the varargs into a mutable list so run can remove each message as it is sent.
         */
        public WsProcessOutgoingTask(WsOutMessage... messages) {
            if (messages != null) {
                mQueuedMessages = new ArrayList<WsOutMessage>(messages.length);
                for (int i = 0; i < messages.length; i++) {
                    mQueuedMessages.add(messages[i]);
                }
            }
        }

        public boolean isCancelled() {
            return mIsCanceled;
        }

        @Override
        public void run() {
            String taskId = "";
            // cleared only when a sent message didn't get its confirmation
            boolean isAllMessagesSent = true;
            try {
                taskId = Long.toString(Thread.currentThread().getId());
                LogHelper.LogDebug(String.format("WsService.WsProcessOutgoingTask(%s): START", taskId));
                String xmlMessage = "";
                WsOutMessage message = null;
                // send all messages from the queue or until interrupted or canceled
                while (!mQueuedMessages.isEmpty() && !AppContext.goToExit) {
                    try {
                        // thread interruption safety check
                        if (Thread.currentThread().isInterrupted() || isCancelled()) {
                            LogHelper.LogDebug(String.format("WsService.WsProcessOutgoingTask(%s): INTERRUPTED.",
                                                             taskId));
                            break;
                        }
                        if (!DeviceFeatureManager.isConnected()) {
                            LogHelper.LogDebug(String.format("WsService.WsProcessOutgoingTask(%s): STOP. Device offline.",
                                                             taskId));
                            break;
                        }
                        // check if websocket connection is open to be able to send messages
                        if (!WsClient.getIsOpen()) {
                            LogHelper.LogDebug(String.format(
                                    "WsService.WsProcessOutgoingTask(%s): STOP. Websocket disconnected.", taskId));
                            break;
                        }
                        // The message leaves the list before sending, so this task does not retry
                        // a message whose send fails.
                        message = mQueuedMessages.remove(0);
                        LogHelper.LogDebug(
                                String.format("WsService.WsProcessOutgoingTask(%s): fetched message %s / %s from queued messages.",
                                              taskId, message.getMessageType(), message.getId()));

                        // Encodes XML as UTF-8, compresses it, then Base64-encodes it, the reverse
                        // of processPacket.
                        xmlMessage = message.ToXml();
                        String base64Message = Base64.encodeToString(
                                SmartCompress.compress(xmlMessage.getBytes("UTF-8")), Base64.DEFAULT);
                        LogHelper.LogDebug(
                                String.format("WsService.WsProcessOutgoingTask(%s): compressed message %s / %s", taskId,
                                              message.getMessageType(), message.getId()));
                        WsClient.send(base64Message);
                        LogHelper.LogDebug(
                                String.format("WsService.WsProcessOutgoingTask(%s): sent message %s / %s", taskId,
                                              message.getMessageType(), message.getId()));

                        // Messages without a receipt requirement are fire-and-forget, and the next
                        // message is sent at once.
                        if (!message.getReceiptRequired()) {
                            LogHelper.LogDebug(String.format(
                                    "WsService.WsProcessOutgoingTask(%s): message %s / %s doesn't require confirmation so continue with next queued message.",
                                    taskId, message.getMessageType(), message.getId()));
                            continue;
                        }

                        // wait for notification from some thread every time a confirmation is received,
                        // giving up after 15 sec
                        LogHelper.LogDebug(
                                String.format("WsService.WsProcessOutgoingTask(%s): SLEEP while waiting confirmation for message %s / %s.",
                                              taskId, message.getMessageType(), message.getId()));
                        // The 15-second budget (15000 ms) covers all wake-ups for this message,
                        // not each wait.
                        long sleepTime = TimeUnit.SECONDS.toMillis(CONFIRMATION_TIMEOUT);
                        long startTime = (new Date()).getTime(); // we are sleeping at least 1 interation
                        boolean messageConfimred = false;
                        do {
                            try {
                                synchronized (mConfirmationSync) {
                                    // Checking the queue before waiting catches a confirmation
                                    // that arrived before the wait began, whose notifyAll would
                                    // otherwise be missed, so the task would sleep the full
                                    // budget.
                                    if (!mConfirmationsReceived.contains(message.getId())) {
                                        // The wait also ends on confirmations for other messages
                                        // and on socket closure, so the loop re-checks everything
                                        // after each wake-up.
                                        mConfirmationSync.wait(sleepTime);
                                    }
                                }
                            } catch (InterruptedException e) {
                                // thread interruption safety: alarm
                                mIsCanceled = true;
                            }
                            // we woke up either because the confirmation was received or the sleep time passed,
                            // so calculate actual sleep time
                            long endTime = (new Date()).getTime();
                            // Subtracts the time actually slept. For example, waking after 4000 ms
                            // for another message's confirmation leaves 11000 ms for the next
                            // wait.
                            sleepTime -= (endTime - startTime);
                            startTime = endTime;
                            // check if this is the message's confirmation
                            messageConfimred = mConfirmationsReceived.remove(message.getId());
                            if (messageConfimred) {
                                break;
                            }
                            if (Thread.currentThread().isInterrupted() || isCancelled()) {
                                LogHelper.LogDebug(String.format(
                                        "WsService.WsProcessOutgoingTask(%s): SLEEP INTERRUPTED.", taskId));
                                break;
                            }
                            if (!DeviceFeatureManager.isConnected()) {
                                LogHelper.LogDebug(
                                        String.format("WsService.WsProcessOutgoingTask(%s): SLEEP STOP. Device offline.",
                                                      taskId));
                                break;
                            }
                            if (!WsClient.getIsOpen()) {
                                LogHelper.LogDebug(String.format(
                                        "WsService.WsProcessOutgoingTask(%s): SLEEP STOP. Websocket disconnected.",
                                        taskId));
                                break;
                            }
                            // Once the budget reaches zero or below, the message counts as
                            // unconfirmed.
                            if (sleepTime <= 0) {
                                // sleeping time expired
                                LogHelper.LogDebug(String.format(
                                        "WsService.WsProcessOutgoingTask(%s): SLEEP STOP. Confirmation wait time expired.",
                                        taskId));
                                break;
                            }
                        } while (!messageConfimred); // don't wake up if a confimation is not received
                        if (!messageConfimred) {
                            LogHelper.LogDebug(String.format(
                                    "WsService.WsProcessOutgoingTask(%s): confirmation NOT received for message %s / %s.",
                                    taskId, message.getMessageType(), message.getId()));
                            // A single unconfirmed message abandons the rest of the list and marks
                            // the task as failed for the recycle decision below.
                            isAllMessagesSent = false;
                            break;
                        }
                        LogHelper.LogDebug(String.format(
                                "WsService.WsProcessOutgoingTask(%s): confirmation received for message %s / %s.",
                                taskId, message.getMessageType(), message.getId()));
                    } catch (Exception e) {
                        LogHelper.LogError(
                                String.format("WsService.WsProcessOutgoingTask(%s): exception. \n XmlMessage: %s",
                                              taskId, xmlMessage), e);
                        // Any send or encoding error also ends the task, without marking it as
                        // failed.
                        break;
                    }
                }
            } catch (Exception e) {
                LogHelper.LogError("WsService.WsProcessOutgoingTask exception. UNKOWN EXCEPTION.", e);
            } finally {
                // on a missing confirmation assume a web socket problem:
                // close the web socket connection and attempt to reopen it later
                if (!Thread.currentThread().isInterrupted() && !isCancelled() && !isAllMessagesSent &&
                        WsClient.getIsOpen()) {
                    LogHelper.LogDebug(String.format(
                            "WsService.WsProcessOutgoingTask(%s): task failed to send queued messages; assume web socket problem and recycle web socket",
                            taskId));
                    recycleWebSocket();
                }
                LogHelper.LogDebug(String.format("WsService.WsProcessOutgoingTask(%s): END", taskId));
            }
        }
    }
    //endregion

    //region WsProcessIncomingTask Class
    private class WsProcessIncomingTask implements Runnable {
        /**
         * Raw decoded XML, parsed only when the task runs on the pool.
         */
        private String mXmlMessage = "";

        public WsProcessIncomingTask(String message) {
            mXmlMessage = message;
        }

        @Override
        public void run() {
            try {
                LogHelper.LogDebug("WsService.WsProcessIncomingTask - START.");
                if (StringUtils.isEmpty(mXmlMessage)) {
                    // abort empty messages
                    LogHelper.LogDebug("WsService.WsProcessIncomingTask: END. Received empty message.");
                    return;
                }
                // Parsing happens here, off the socket callback thread; invalid messages are
                // logged and dropped.
                WsInMessage message = WsInMessage.NewMessage(mXmlMessage);
                LogHelper.LogDebug("WsService.WsProcessIncomingTask: received message parsed successfully.");
                if (!message.getIsValid()) {
                    // abort invalid messages
                    LogHelper.LogDebug(String.format("WsService.WsProcessIncomingTask: END. Received invalid message. \n%s", mXmlMessage));
                    return;
                }
                // Branches are tried in order: confirmation, sync request, command, then any
                // message flagged as needing sync. Each handled branch returns, and an interrupted
                // thread falls through every branch without acting.
                if (!Thread.currentThread().isInterrupted() && message.getIsConfirmation()) {
                    // process message confirmations
                    WsConfirmation confirmation = message.getConfirmation();
                    try {
                        LogHelper.LogDebug(String.format("WsService.WsProcessIncomingTask: Received confirmation for message: %s", Long.toString(confirmation.getId())));
                        // The id is added only once, then every waiting outgoing task is woken;
                        // each checks for its own id, so a confirmation for one message does not
                        // end another's wait.
                        if (!mConfirmationsReceived.contains(confirmation.getId())) {
                            mConfirmationsReceived.add(confirmation.getId());
                        }
                        synchronized (mConfirmationSync) {
                            LogHelper.LogDebug("WsService.WsProcessIncomingTask: notify sleeping threads about received confirmation.");
                            mConfirmationSync.notifyAll();
                        }
                    } catch (Exception e) {
                        LogHelper.LogError(String.format("WsService.WsProcessIncomingTask: Exception processing confirmation for message: %s", Long.toString(confirmation.getId())), e);
                    }
                    LogHelper.LogDebug("WsService.WsProcessIncomingTask - END.");
                    // A confirmation can also carry a sync request, which starts a sync after the
                    // waiters are notified.
                    if (message.getSyncRequired()) {
                        if (!AppContext.goToExit) {
                            startSyncTask();
                        }
                    }
                    return;
                }
                if (!Thread.currentThread().isInterrupted() &&
                        (message.getMessageType() == WsInMessage.WsInMessageType.SyncRequest)) {
                    // process sync requests
                    LogHelper.LogDebug(String.format("WsService.WsProcessIncomingTask - received message: %s / %s",
                                                     message.getMessageType().toString(), Long.toString(message.getId())));
                    try {
                        if (!AppContext.goToExit) {
                            startSyncTask();
                        }
                        // The reply sends the confirmation first and then a sync message, both in
                        // one outgoing task, so the sync message is sent only after the
                        // confirmation has gone out, and after any receipt it requires.
                        if (message.getReceiptRequired()) {
                            LogHelper.LogDebug("WsService.WsProcessIncomingTask: received message requires confirmation.");
                            synchronized (mServiceThreadPool) {
                                if (!mServiceThreadPool.isShutdown() && !AppContext.goToExit) {
                                    mServiceThreadPool.execute(
                                            new WsProcessOutgoingTask(
                                                    WsOutMessage.NewConfirmation(message.getId(), message.getDate(), ""),
                                                    WsOutMessage.NewSyncMessage()));
                                    LogHelper.LogDebug("WsService.WsProcessIncomingTask: creating response task: confirmation for received message.");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LogHelper.LogError(String.format("WsService.WsProcessIncomingTask: %s processing exception for message: %s",
                                                         message.getMessageType().toString(), Long.toString(message.getId())), ex);
                    }
                    LogHelper.LogDebug("WsService.WsProcessIncomingTask - END.");
                    return;
                }
                if (!Thread.currentThread().isInterrupted() &&
                        (message.getMessageType() == WsInMessage.WsInMessageType.Command)) {
                    // process commands
                    WsCommand command = message.getCommand();
                    // Only a Disconnect command acts, by recycling the socket; other commands are
                    // ignored.
                    if ((command != null) &&
                            (command.getCommandName() == WsCommand.WsCommandType.Disconnect)) {
                        // if requested recycle the web socket
                        recycleWebSocket();
                    }
                    return;
                }
                // Any remaining message flagged as needing sync starts a sync.
                if (!Thread.currentThread().isInterrupted() && message.getSyncRequired()) {
                    // trigger synchronization for almost all other incoming messages if this was requested from server
                    if (!AppContext.goToExit) {
                        startSyncTask();
                    }
                    return;
                }
            } catch (Exception ex) {
                LogHelper.LogError("WsService.WsProcessIncomingTask exception.", ex);
            }
            LogHelper.LogDebug("WsService.WsProcessIncomingTask - END.");
        }
    }

    /**
     * Runs every 60 seconds on the keep-alive scheduler thread. Besides sending keep-alive
     * traffic, it reopens a closed socket, which also makes it the retry path after failed opens.
     */
    private class WsProcessKeepAlive implements Runnable {
        public void run() {
            LogHelper.LogDebug("WsService.WsProcessKeepAlive: START.");

            if (AppContext.goToExit) {
                LogHelper.LogDebug("WsService.WsProcessKeepAlive: END. Application exit detected => no action taken.");
                return;
            }

            // Nothing is sent or recycled while the device is offline.
            if (!DeviceFeatureManager.isConnected()) {
                LogHelper.LogDebug(
                        "WsService.WsProcessKeepAlive: END. Device offline => no action taken.");
                return; // if device is not online ignore this check as there is no point sending anything
            }

            // Holding the socket lock keeps this decision from interleaving with an open or close
            // in progress.
            synchronized (mSocketSyncLock) {
                // A socket that is not open is recycled here, which starts an open 5 seconds
                // later.
                if (!WsClient.getIsOpen()) {
                    LogHelper.LogDebug(
                            "WsService.WsProcessKeepAlive: closed web socket connection detected => recycle web socket.");
                    recycleWebSocket();
                } else {
                    long currentTicks = (new Date()).getTime();
                    long keepAliveSpan = TimeUnit.SECONDS.toMillis(KEEP_ALIVE_MESSAGE_DELAY);
                    long timeSinceLastKeepAliveMessage = currentTicks - mLastKeepAliveMessage.getTime();
                    long timeSinceLastMessageReceived = currentTicks - mLastMessageReceived.getTime();
                    // Sends only when both spans reach 180000 ms. For example, a last keep-alive
                    // 200 s ago but a last received packet 100 s ago sends nothing, because
                    // incoming traffic already shows the link is alive.
                    if ((timeSinceLastKeepAliveMessage >= keepAliveSpan) &&
                            (timeSinceLastMessageReceived >= keepAliveSpan)) {
                        // send keep alive message only if both time intervals are large enough
                        LogHelper.LogDebug(
                                "WsService.WsProcessKeepAlive: kick start MASend.");
                        // The keep-alive also starts MASendAsyncTask.
                        MASendAsyncTask.startMASendAsyncTask(false);
                        synchronized (mServiceThreadPool) {
                            if (!mServiceThreadPool.isShutdown()) {
                                LogHelper.LogDebug(
                                        "WsService.WsProcessKeepAlive: start task to send KeepAlive message.");
                                // The timestamp is updated when the message is queued, not when it
                                // is sent, which also makes pending sanity checks stale.
                                mLastKeepAliveMessage = new Date();
                                mServiceThreadPool.execute(new WsProcessOutgoingTask(WsOutMessage.NewSyncMessage()));
                            }
                        }
                        synchronized (mServiceUIHandlerLock) {
                            if (mServiceUIHandler != null) {
                                // Starts a sync on the main thread right away, without the delay
                                // that scheduleSanityCheck uses.
                                mServiceUIHandler.sendEmptyMessage(ServiceHandler.WHAT_START_SYNC_TASK);
                            }
                        }
                    }
                }
            }
            LogHelper.LogDebug("WsService.WsProcessKeepAlive: END.");
        }
    }
    //endregion

    //region WsProcessOpeningTask Class
    private class WsProcessOpeningTask implements Runnable {
        /**
         * Unique id per task, compared by reference with the id of the current mOpenTask to detect
         * a newer task.
         */
        private UUID mTaskId = null;

        /**
         * Construction registers the task as the current open task under the socket lock, so a
         * later construction supersedes it.
         */
        public WsProcessOpeningTask() {
            synchronized (mSocketSyncLock) {
                mOpenTask = this;
                mTaskId = UUID.randomUUID();
            }
        }

        @Override
        public void run() {
            // skip if a newer opening task has been created meanwhile
            if ((mOpenTask != null) && (mTaskId != mOpenTask.mTaskId)) {
                return;
            }
            if (AppContext.goToExit || (AppContext.getContext() == null)) {
                return;
            }
            try {
                // Opens only when valid license data exists. The licensed URL is set first and
                // replaced by a non-empty configured WSS URI.
                if ((AppContext.getLicenseData() != null) && AppContext.getLicenseData().getIsValid()) {
                    WsClient.setURL(AppContext.getLicenseData().getWsUrl());
                    // a configured URI overrides the licensed one
                    String wssUri = ConfigFileUtils.getWSSUri();
                    if (!StringUtils.isEmpty(wssUri)) {
                        WsClient.setURL(wssUri);
                    }
                    LogHelper.LogDebug("WsService.WsProcessOpeningTask: Opening web socket connection with URL: "
                            + WsClient.getURL());
                    if (DeviceFeatureManager.isConnected() && !Thread.currentThread().isInterrupted()) {
                        try {
                            // After a successful open, a sync message is queued, so the first
                            // exchange on each new connection is a sync.
                            WsClient.open();
                            LogHelper.LogDebug("WsService.WsProcessOpeningTask: Web socket connection opened.");
                            if (!Thread.currentThread().isInterrupted()) {
                                synchronized (mServiceThreadPool) {
                                    if (!mServiceThreadPool.isShutdown() && !AppContext.goToExit) {
                                        LogHelper.LogDebug("WsService.WsProcessOpeningTask: Sending SyncRequest message.");
                                        mServiceThreadPool.execute(new WsProcessOutgoingTask(WsOutMessage.NewSyncMessage()));
                                    }
                                }
                            }
                        } catch (WebSocketException e) {
                            LogHelper.LogError("WsService.WsProcessOpeningTask: Opening web socket exception.", e);
                        } catch (Exception e) {
                            LogHelper.LogError(
                                    "WsService.WsProcessOpeningTask: Opening web socket exception while sending SyncRequest.",
                                    e);
                        }
                    } else {
                        LogHelper.LogDebug(
                                "WsService.WsProcessOpeningTask: Opening web socket failed. Device not online or thread interrupted.");
                    }
                }
            } catch (Exception e) {
                LogHelper.LogError("WsService.WsProcessOpeningTask error.", e);
            } finally {
                // Clearing the registration lets openWebSocket start new opens and lets
                // closeWebSocket act again.
                synchronized (mSocketSyncLock) {
                    LogHelper.LogDebug("WsService.WsProcessOpeningTask: reset opening task.");
                    mOpenTask = null;
                }
            }
        }
    }
    //endregion

    //region ServiceConnectivityReceiver Class
    static class ServiceConnectivityReceiver extends BroadcastReceiver {
        /**
         * Weak reference so the registered receiver does not keep a destroyed service alive.
         */
        WeakReference<WsService> weakService = null;

        public ServiceConnectivityReceiver(WsService service) {
            weakService = new WeakReference<WsService>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored when the application is exiting or the service has been collected.
            if ((weakService == null) || AppContext.goToExit) {
                return;
            }
            WsService service = weakService.get();
            if (service == null) {
                return;
            }
            LogHelper.LogDebug("WsService.ConnectivityReceiver - notification received.");
            service.notifyWebSocketStateChanged();
            // On regaining connectivity, the old socket is closed and a new open is scheduled, so
            // the connection is rebuilt on the new network, then a sync starts.
            if (DeviceFeatureManager.isConnected()) {
                LogHelper.LogDebug("WsService.ConnectivityReceiver - MASend kick start.");
                MASendAsyncTask.startMASendAsyncTask(false);
                service.closeWebSocket();
                // A missing or true cache flag means first startup: the open waits 1000 ms instead
                // of 5000 ms, and the flag is then set to false so later changes use the normal
                // delay.
                Boolean self = (Boolean) CacheStore.get("com.dalnolia.simon.ws.WsService.isFirstStartup");
                if ((self != null) && !self) // not the first startup
                {
                    service.openWebSocketDelayed();
                } else // fast open on first startup
                {
                    service.openWebSocketDelayed(TimeUnit.SECONDS.toMillis(1)); // 1 sec
                    CacheStore.set("com.dalnolia.simon.ws.WsService.isFirstStartup", false);
                }
                service.startSyncTask();
            } else {
                LogHelper.LogDebug("WsService.ConnectivityReceiver - recycle web socket.");
                // When offline, recycling closes the socket; the scheduled open then returns early
                // until connectivity returns.
                service.recycleWebSocket();
            }
        }
    }
    //endregion

    //region SyncDataTaskReceiver / ServiceHandler Classes
    static class SyncDataTaskReceiver extends BroadcastReceiver {
        WeakReference<WsService> weakService = null;

        public SyncDataTaskReceiver(WsService service) {
            weakService = new WeakReference<WsService>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the table name from the SyncDataTask broadcast to the data listeners; a
            // missing extra passes null as the table name.
            WsService service = weakService.get();
            if (service != null) {
                service.notifyDataReceived(intent.getStringExtra("TableName"));
            }
        }
    }

    /**
     * Bound to the main looper whatever thread creates it, so every message below runs on the main
     * thread, where openWebSocket requires it.
     */
    static class ServiceHandler extends Handler {
        static final int WHAT_SOCKET_STATE_CHANGED = 0;
        static final int WHAT_WEB_SOCKET_OPEN = 10;
        static final int WHAT_WEB_SOCKET_CHECK = 100;
        /**
         * Message codes; each is also checked with hasMessages or removeMessages to coalesce or
         * cancel pending work.
         */
        static final int WHAT_START_SYNC_TASK = 1000;

        /**
         * Weak reference so pending delayed messages do not keep a destroyed service alive;
         * messages for a collected service are dropped.
         */
        private final WeakReference<WsService> mWeakService;

        public ServiceHandler(WsService service) {
            super(Looper.getMainLooper());
            mWeakService = new WeakReference<WsService>(service);
        }

        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            WsService service = mWeakService.get();
            if (service == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_SOCKET_STATE_CHANGED:
                    try {
                        // First sends the local broadcast whose action is the class name, then
                        // calls the single registered subscriber; each step has its own try so one
                        // failure does not skip the other.
                        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(
                                new Intent(BROADCAST_INTENT_ACTION_NAME_STATE_CHANGED));
                    } catch (Exception ex) {
                    }
                    try {
                        WsWebSocketStateListener subscriber = mWebSocketStateSubscriber.get();
                        if (subscriber != null) {
                            subscriber.onStateChanged();
                        }
                    } catch (Exception e) {
                        LogHelper.LogError("ServiceHandler what: " + WHAT_SOCKET_STATE_CHANGED + " callback error.",
                                           e);
                    }
                    break;
                case WHAT_WEB_SOCKET_OPEN:
                    if (!AppContext.goToExit) {
                        try {
                            service.openWebSocket();
                        } catch (Exception ex) {
                            LogHelper.LogError("ServiceHandler what: " + WHAT_WEB_SOCKET_OPEN + " callback error.",
                                               ex);
                        }
                    }
                    break;
                case WHAT_WEB_SOCKET_CHECK:
                    if (!AppContext.goToExit) {
                        // Passes the bundle with the timestamp snapshot taken when
                        // scheduleSanityCheck posted the message.
                        service.checkWebSocket(msg.getData());
                    }
                    break;
                case WHAT_START_SYNC_TASK:
                    if (!AppContext.goToExit) {
                        service.startSyncTask();
                    }
                    break;
            }
        }
    }
    //endregion
}
