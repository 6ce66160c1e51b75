package app.account.task;

import app.search.model.SearchResultItem;

import java.util.List;

/**
 * Backend task to handle accessing the list of orders.
 */
public class QueryOrderListTask extends ServiceBackedTask<List<SearchResultItem>, Void> {
    private final String userId;
    private final Boolean forceRefresh;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param userKey Identifier for data operation.
     * @param bool    Flag passed on to the search.
     */
    public QueryOrderListTask(String userKey, Boolean bool) {
        super();
        userId = userKey;
        forceRefresh = bool;
    }

    @Override
    public String getKey() {
        // The time is taken on the first call and then cached, so the key stays stable for this
        // instance. Separate instances normally get separate keys even with the same user and
        // flag.
        if (cachedKey == null) {
            cachedKey= QueryOrderListTask.class.getCanonicalName()
                       + getService().getClass().getCanonicalName()
                       + System.currentTimeMillis();
        }

        return cachedKey;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void run() {
        // userId and forceRefresh are handed to the search unchanged; the list is passed on as
        // returned.
        List<SearchResultItem> orders= getService().searchOrders(userId,
                                                                 forceRefresh);
        getCallback().onResult(getKey(), orders);
    }
}
