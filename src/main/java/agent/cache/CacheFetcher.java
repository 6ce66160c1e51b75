package agent.cache;

import agent.request.CacheRequest;
/**
 * Fetches the result of a request from the CacheStore and passes it to the callback.
 */
public class CacheFetcher<ResultType, ProgressType> implements Runnable {

    /**
     * The fetcher never writes to the store; it only reads one entry per run.
     */
    private final CacheStore store;

    private final CacheRequest<ResultType, ProgressType> request;

    private final CacheCallback<ResultType, ProgressType> callback;

    public CacheFetcher(CacheStore store, CacheRequest<ResultType, ProgressType> request, CacheCallback<ResultType, ProgressType> callback) {
        this.store = store;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Get in the result and run the callback. Then return.
     */
    @Override
    public void run() {
        // The result is null when the key is missing or its entry is older than the request's max
        // age. The callback is still invoked in that case.
        ResultType resultType = store.get(request.getKey(), request.getMaxAgeMillis());

        // Runs on whatever thread executes this Runnable.
        callback.onResult(request, resultType);
    }
}
