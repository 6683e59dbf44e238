// Small stand-in for the jWebSocket client API, written from this app's callers
// (util/WsClient, simon/ws/WsService); the socket work is delegated to Java-WebSocket.
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketPacket;

/**
 * The packet type BaseTokenClient delivers (WsClient casts received packets to it).
 */
public class RawPacket implements WebSocketPacket {

    private final byte[] mData;

    public RawPacket(byte[] data) {
        mData = data;
    }

    public byte[] getByteArray() {
        return mData;
    }
}
