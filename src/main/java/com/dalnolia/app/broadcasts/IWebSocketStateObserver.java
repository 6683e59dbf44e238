/*
 * Callback with no arguments, fired when the web socket state changes.
 */
package com.dalnolia.app.broadcasts;

public interface IWebSocketStateObserver {
    void onWebSocketStateChanged();
}
