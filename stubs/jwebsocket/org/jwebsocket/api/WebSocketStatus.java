// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.api;

/**
 * Connection state as returned by BaseTokenClient.getConnectionStatus().
 */
public enum WebSocketStatus {
    CLOSED,
    OPEN
}
