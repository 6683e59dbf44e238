// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.api;

import org.jwebsocket.token.Token;

/**
 * Listener that can also receive tokens. The app's channel carries plain packets only, so
 * processToken is never called by this client.
 */
public interface WebSocketClientTokenListener extends WebSocketClientListener {

    void processToken(WebSocketClientEvent event, Token token);
}
