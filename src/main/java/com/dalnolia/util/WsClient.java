/*
 * Keeps one shared jWebSocket token client in static fields and passes its events on to any number
 * of outside listeners. init() closes any earlier client and builds a new one with the internal
 * Listener attached, setURL() sets the address, and open() connects to it. The Listener posts each
 * event as a Message to messageHandler, whose handleMessage calls the matching notify method, so
 * outside listeners run on the handler's Looper thread and not on the socket's thread. init(),
 * open(), close() and send() lock mSocketSync. Listeners must be added after init(), because
 * close() and init() both drop the list.
 */
package com.dalnolia.util;

import android.os.Handler;
import android.os.Message;

import com.dalnolia.app.common.LogHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javolution.util.FastList;

import org.jwebsocket.api.WebSocketClientEvent;
import org.jwebsocket.api.WebSocketClientTokenListener;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.api.WebSocketStatus;
import org.jwebsocket.client.token.BaseTokenClient;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.kit.WebSocketException;
import org.jwebsocket.token.Token;

/**
 * WebSocket client.
 * <p>Static class for managing WebSocket connection and data exchange.</p>
 */
public class WsClient {
    /**
     * Default characters encoding.
     */
    private static String DEF_ENCODING = "UTF-8";
    /**
     * Wrapped jWebSocket client.
     */
    private static BaseTokenClient mJWC = null;
    /**
     * WebSocket server URL.
     */
    private static String mURL = "";
    /**
     * Synchronization object.
     */
    private static final Object mSocketSync = new Object();
    /**
     * Message type - opened.
     */
    private static final int MT_OPENED = 0;
    /**
     * Message type - packet.
     */
    private static final int MT_PACKET = 1;
    /**
     * Message type - closed.
     */
    private static final int MT_CLOSED = 2;
    /**
     * Message type - token.
     */
    private static final int MT_TOKEN = 3;

    /**
     * Internal listener.
     */
    private static Listener mListener = null;

    /**
     * Collection of outside listeners.
     */
    private static List<WebSocketClientTokenListener> mListeners = null;

    /**
     * Internal listener class - forwards client events to the message handler.
     */
    static class Listener implements WebSocketClientTokenListener {

        /**
         * The event is not put in the Message, so outside listeners always get null for it.
         */
        public void processOpened(WebSocketClientEvent event) {
            Message message = new Message();
            message.what = MT_OPENED;
            messageHandler.sendMessage(message);
        }

        /**
         * The packet goes in message.obj, and handleMessage casts it back to RawPacket.
         */
        public void processPacket(WebSocketClientEvent wce, WebSocketPacket wsp) {
            Message message = new Message();
            message.what = MT_PACKET;
            message.obj = wsp;
            messageHandler.sendMessage(message);
        }

        /**
         * The token goes in message.obj, and handleMessage casts it back to Token.
         */
        public void processToken(WebSocketClientEvent event, Token token) {
            Message message = new Message();
            message.what = MT_TOKEN;
            message.obj = token;
            messageHandler.sendMessage(message);
        }

        /**
         * Posted like the others, so outside listeners learn of the close only once the handler
         * thread runs the message.
         */
        public void processClosed(WebSocketClientEvent wsce) {
            Message message = new Message();
            message.what = MT_CLOSED;
            messageHandler.sendMessage(message);
        }

        /**
         * Reconnecting and opening events stop here, and outside listeners never get them.
         */
        public void processReconnecting(WebSocketClientEvent wsce) {
        }

        public void processOpening(WebSocketClientEvent wsce) {
        }
    }

    /**
     * Init jWebSocket client.
     */
    public static void init() {
        // close() runs first, so an earlier client is detached and shut down before it is
        // replaced. The new listener list is empty, so listeners added before this call must be
        // added again.
        synchronized (mSocketSync) {
            close();
            mListeners = new FastList<WebSocketClientTokenListener>();
            mListener = new Listener();
            mJWC = new BaseTokenClient();
            mJWC.addListener(mListener);
        }
    }

    /**
     * Open connection.
     */
    public static void open() throws WebSocketException {
        // Does nothing before init(). It uses mURL as it is at call time, which is "" unless
        // setURL() was called.
        synchronized (mSocketSync) {
            if (getIsInitialized()) {
                mJWC.open(mURL);
            }
        }
    }

    /**
     * Checks if the client object is initialized.
     */
    public static boolean getIsInitialized() {
        return mJWC != null;
    }

    /**
     * Checks if the client is connected with the server.
     */
    public static boolean getIsOpen() {
        // Any exception from the status query counts as not open, and so does a client that was
        // never created.
        boolean result = false;
        try {
            if (mJWC != null) {
                result = mJWC.getConnectionStatus() == WebSocketStatus.OPEN;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Close connection and release client object.
     */
    public static void close() {
        // The internal Listener is removed before the client is closed, so events the closing
        // client raises are not passed on.
        synchronized (mSocketSync) {
            try {
                if (mJWC != null && mListener != null) {
                    mJWC.removeListener(mListener);
                }
            } catch (Exception e) {
            } finally {
                mListener = null;
            }
            try {
                if (mJWC != null) {
                    // keep the reference, the field is cleared before the thread runs
                    final BaseTokenClient client = mJWC;
                    // client.close() runs on its own thread, so the caller is not held up by the
                    // socket shutdown. Its exceptions are ignored.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                client.close();
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
            } finally {
                // Cleared in finally, so after close() getIsInitialized() is false and
                // addListener() ignores new listeners, even if starting the thread failed.
                mJWC = null;
                mListeners = null;
            }
        }
    }

    /**
     * Send data into WebSocket.
     * @param data data to be send.
     */
    public static void send(String data) throws WebSocketException, UnsupportedEncodingException, IOException {
        // If the connection is not open, the data is dropped with no error. Otherwise it is sent
        // as text in UTF-8.
        synchronized (mSocketSync) {
            if (getIsOpen()) {
                mJWC.send(data, DEF_ENCODING);
            }
        }
    }

    /**
     * Add outside listener.
     */
    public static void addListener(WebSocketClientTokenListener listener) {
        // There is no lock here. mListener stands in for "initialized" because init() sets it
        // together with mListeners. Adding the same listener twice leaves one entry.
        if (mListener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove outside listener.
     */
    public static void removeListener(WebSocketClientTokenListener listener) {
        // Does nothing after close() or before init(), and does nothing for a listener that was
        // never added.
        if (mListener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Notify outside listeners about 'opened' event.
     */
    public static void notifyOpened(WebSocketClientEvent event) {
        // Uses a local copy so that a close() that nulls the field while this runs does not cause
        // a NullPointerException. One try covers the whole loop, so the first listener that throws
        // stops delivery to the listeners after it, and the error is only logged.
        List<WebSocketClientTokenListener> listeners = mListeners;
        if (listeners == null) {
            return;
        }
        try {
            for (WebSocketClientTokenListener listener : listeners) {
                if (listener != null) {
                    listener.processOpened(event);
                }
            }
        } catch (Exception e) {
            LogHelper.LogError("WsClient.notifyOpened error.", e);
        }
    }

    /**
     * Notify outside listeners about 'packet' event.
     */
    public static void notifyPacket(WebSocketClientEvent event, WebSocketPacket packet) {
        // Same copy, null check and single try as notifyOpened. The packet is passed unchanged to
        // each listener.
        List<WebSocketClientTokenListener> listeners = mListeners;
        if (listeners == null) {
            return;
        }
        try {
            for (WebSocketClientTokenListener listener : listeners) {
                if (listener != null) {
                    listener.processPacket(event, packet);
                }
            }
        } catch (Exception e) {
            LogHelper.LogError("WsClient.notifyPacket error.", e);
        }
    }

    /**
     * Notify outside listeners about 'token' event.
     */
    public static void notifyToken(WebSocketClientEvent event, Token token) {
        // Same pattern as notifyOpened. Every listener gets the same Token instance.
        List<WebSocketClientTokenListener> listeners = mListeners;
        if (listeners == null) {
            return;
        }
        try {
            for (WebSocketClientTokenListener listener : listeners) {
                if (listener != null) {
                    listener.processToken(event, token);
                }
            }
        } catch (Exception e) {
            LogHelper.LogError("WsClient.notifyToken error.", e);
        }
    }

    /**
     * Notify outside listeners about 'closed' event.
     */
    public static void notifyClosed(WebSocketClientEvent event) {
        // Same pattern as notifyOpened. When close() was called directly, the internal Listener
        // was already removed, so this runs only for closes the client reports while still
        // attached.
        List<WebSocketClientTokenListener> listeners = mListeners;
        if (listeners == null) {
            return;
        }
        try {
            for (WebSocketClientTokenListener listener : listeners) {
                if (listener != null) {
                    listener.processClosed(event);
                }
            }
        } catch (Exception e) {
            LogHelper.LogError("WsClient.notifyClosed error.", e);
        }
    }

    /**
     * Messages handler.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every notify call gets a null event. A message whose what is not one of the four
            // types is ignored.
            switch (msg.what) {
                case MT_OPENED:
                    notifyOpened(null);
                    break;
                case MT_PACKET:
                    notifyPacket(null, (RawPacket) msg.obj);
                    break;
                case MT_TOKEN:
                    notifyToken(null, (Token) msg.obj);
                    break;
                case MT_CLOSED:
                    notifyClosed(null);
                    break;
            }
        }
    };

    /**
     * Returns WebSocket server URL.
     */
    public static String getURL() {
        // Returns the address the next open() will use, not the one the current connection was
        // opened with.
        return mURL;
    }

    /**
     * Set WebSocket server URL.
     */
    public static void setURL(String url) {
        // Has no effect on a connection that is already open. It takes effect at the next open().
        mURL = url;
    }

    /**
     * Return jWebSocket client object.
     */
    public static BaseTokenClient getClient() {
        // Returns null before init() and after close().
        return mJWC;
    }
}
