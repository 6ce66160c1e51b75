/*
 * Mutable holder for one sync outcome: local and remote item lists, a count, a timestamp, a status
 * and a SearchErrorInfo kept as syncSource. Each field is set and read on its own through setters
 * and getters.
 */
package app.sync.model;

import app.search.model.SearchErrorInfo;

import java.util.List;

public class SyncResult<ResultType> {
    private List<ResultType> localItems;
    private List<ResultType> remoteItems;
    /**
     * Stored exactly as given; nothing here keeps it equal to the size of either list.
     */
    private int count;
    /**
     * Stays 0 until setTimestamp is called.
     */
    private long timestamp;
    private SearchErrorInfo syncSource;
    private SyncStatus status;


    public List<ResultType> getLocalItems() {
        return localItems;
    }

    public List<ResultType> getRemoteItems() {
        return remoteItems;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public SearchErrorInfo getSyncSource() {
        return syncSource;
    }

    public SyncStatus getStatus() {
        return status;
    }

    public void setLocalItems(List<ResultType> localItems) {
        this.localItems = localItems;
    }

    public void setRemoteItems(List<ResultType> remoteItems) {
        this.remoteItems = remoteItems;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSyncSource(SearchErrorInfo syncSource) {
        this.syncSource = syncSource;
    }

    public void setStatus(SyncStatus status) {
        this.status = status;
    }
}
