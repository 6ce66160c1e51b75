package agent.request;

import agent.callback.Callback;
/**
 * Keeps the requests waiting on each agent and hands results to their callbacks.
 */
public interface RequestController {

    <R, P> void addRequest(CacheRequest<R, P> request);

    <R, P> void deliverResult(CacheRequest<R, P> request, R result);

    <R> void publishResult(String key, R result);

    void removeListener(String key, Callback listener);

    void cleanUp();
}
