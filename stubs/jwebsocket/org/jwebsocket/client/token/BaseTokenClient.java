// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.client.token;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.jwebsocket.api.WebSocketClientListener;
import org.jwebsocket.api.WebSocketStatus;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.kit.WebSocketException;

/**
 * WebSocket client. open() blocks until the connection is open (WsService queues its first message
 * right after it returns). Listeners get processOpening/processOpened on open, processPacket with a
 * RawPacket for each received text or binary frame and processClosed when an opened connection
 * ends. It does not reconnect by itself: WsService recycles the socket on processClosed.
 */
public class BaseTokenClient {
    /**
     * Maximum wait for the opening handshake, in seconds.
     */
    private static final long OPEN_TIMEOUT = 20;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final List<WebSocketClientListener> mListeners = new CopyOnWriteArrayList<WebSocketClientListener>();
    /**
     * Connection of the last open() call. Events of older connections are not forwarded.
     */
    private volatile Connection mConnection = null;

    private class Connection extends WebSocketClient {
        private volatile boolean mOpened = false;
        private volatile Exception mError = null;

        Connection(URI uri) {
            super(uri);
        }

        private boolean isCurrent() {
            return mConnection == this;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            mOpened = true;
            if (isCurrent()) {
                for (WebSocketClientListener listener : mListeners) {
                    listener.processOpened(null);
                }
            }
        }

        @Override
        public void onMessage(String message) {
            deliver(message.getBytes(UTF8));
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            deliver(data);
        }

        private void deliver(byte[] data) {
            if (isCurrent()) {
                RawPacket packet = new RawPacket(data);
                for (WebSocketClientListener listener : mListeners) {
                    listener.processPacket(null, packet);
                }
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // a connection that never opened is reported by open() throwing, not as closed
            if (mOpened && isCurrent()) {
                for (WebSocketClientListener listener : mListeners) {
                    listener.processClosed(null);
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            mError = ex;
        }
    }

    public void addListener(WebSocketClientListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(WebSocketClientListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Connects to url (ws:// or wss://) and returns once the connection is open.
     * @throws WebSocketException when the URL is bad or the connection could not be opened.
     */
    public synchronized void open(String url) throws WebSocketException {
        Connection connection;
        try {
            connection = new Connection(new URI(url));
        } catch (Exception e) {
            throw new WebSocketException("Invalid WebSocket URL: " + url, e);
        }
        Connection previous = mConnection;
        mConnection = connection;
        if (previous != null) {
            previous.close();
        }
        for (WebSocketClientListener listener : mListeners) {
            listener.processOpening(null);
        }
        boolean opened = false;
        try {
            opened = connection.connectBlocking(OPEN_TIMEOUT, TimeUnit.SECONDS) && connection.isOpen();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!opened) {
            connection.close();
            throw new WebSocketException("Could not open WebSocket connection to " + url, connection.mError);
        }
    }

    public WebSocketStatus getConnectionStatus() {
        Connection connection = mConnection;
        return (connection != null && connection.isOpen()) ? WebSocketStatus.OPEN : WebSocketStatus.CLOSED;
    }

    /**
     * Sends data as one text frame. WebSocket text frames are UTF-8, so that is the only encoding
     * accepted.
     */
    public void send(String data, String encoding) throws WebSocketException {
        if (!UTF8.name().equalsIgnoreCase(encoding)) {
            throw new WebSocketException("Unsupported encoding for a text frame: " + encoding);
        }
        Connection connection = mConnection;
        if (connection == null || !connection.isOpen()) {
            throw new WebSocketException("WebSocket connection is not open.");
        }
        try {
            connection.send(data);
        } catch (RuntimeException e) {
            throw new WebSocketException("Sending on the WebSocket connection failed.", e);
        }
    }

    /**
     * Starts the closing handshake; listeners get processClosed when it ends.
     */
    public void close() throws WebSocketException {
        Connection connection = mConnection;
        if (connection != null) {
            try {
                connection.close();
            } catch (RuntimeException e) {
                throw new WebSocketException("Closing the WebSocket connection failed.", e);
            }
        }
    }
}
