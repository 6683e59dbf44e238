/*
 * Callbacks for a data cleanup's per-row progress and its completion.
 */
package com.dalnolia.app.broadcasts;

public interface IDataCleanupTaskObserver {
    void onDataCleanupFinished();

    void onDataCleanupProgress(long rowId, long tableRowCount);
}
