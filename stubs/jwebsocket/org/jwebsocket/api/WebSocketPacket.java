// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.api;

/**
 * A received frame.
 */
public interface WebSocketPacket {

    /**
     * The frame payload: the UTF-8 bytes of a text frame, or the bytes of a binary frame.
     */
    byte[] getByteArray();
}
