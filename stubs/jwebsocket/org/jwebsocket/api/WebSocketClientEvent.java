// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.api;

/**
 * Event argument of the listener callbacks. The callers never read it, and this client passes null.
 */
public interface WebSocketClientEvent {
}
