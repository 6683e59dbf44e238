// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.token;

/**
 * Named by the token listener only; this client never produces tokens.
 */
public interface Token {
}
