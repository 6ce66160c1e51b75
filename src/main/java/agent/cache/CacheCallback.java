/*
 * Receives the value a cache lookup found for a request.
 */
package agent.cache;

import agent.request.CacheRequest;
public interface CacheCallback<ResultType, ProgressType> {

    void onResult(CacheRequest<ResultType, ProgressType> request, ResultType result);
}
