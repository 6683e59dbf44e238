// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.kit;

/**
 * Thrown when opening, sending on or closing the connection fails.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
