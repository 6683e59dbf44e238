/*
 * Callback taking the table name carried by a sync data broadcast.
 */
package com.dalnolia.app.broadcasts;

public interface ISyncDataTaskObserver {
    void onSyncDataReceived(String tableName);
}
