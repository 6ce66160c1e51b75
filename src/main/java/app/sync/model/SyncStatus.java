/*
 * Outcome of a sync run: succeeded, failed or ended in a conflict.
 */
package app.sync.model;

public enum SyncStatus {
    SYNC_OK,
    SYNC_FAILED,
    SYNC_CONFLICT
}
