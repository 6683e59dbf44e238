// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.api;

/**
 * Connection and packet callbacks. They run on the socket's own thread.
 */
public interface WebSocketClientListener {

    void processOpening(WebSocketClientEvent event);

    void processOpened(WebSocketClientEvent event);

    void processPacket(WebSocketClientEvent event, WebSocketPacket packet);

    void processClosed(WebSocketClientEvent event);

    /**
     * Never called here: the client does not reconnect by itself, WsService does that on processClosed.
     */
    void processReconnecting(WebSocketClientEvent event);
}
