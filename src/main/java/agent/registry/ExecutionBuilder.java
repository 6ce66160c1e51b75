package agent.registry;

import agent.callback.Callback;
import agent.handle.RequestHandle;
/**
 * Provide access to additional configuration of a request execution.
 *
 * @param <ResultType>
 * @param <ProgressType>
 */
public interface ExecutionBuilder<ResultType, ProgressType> {

    /**
     * Build and return the RequestHandle resulting from this Builder.
     */
    RequestHandle build();

    /**
     * Set whether this request is cacheable.
     */
    ExecutionBuilder<ResultType, ProgressType> setCacheable(boolean cacheable);

    /**
     * Set the callback for a successful result.
     */
    ExecutionBuilder<ResultType, ProgressType> onSuccess(Callback<ResultType, ProgressType> callback);

    /**
     * Set the callback for an error.
     */
    ExecutionBuilder<ResultType, ProgressType> onError(Callback<ResultType, ProgressType> callback);

    /**
     * Set the callback for a cancellation.
     */
    ExecutionBuilder<ResultType, ProgressType> onCancel(Callback<ResultType, ProgressType> callback);

    /**
     * Set a tag on the returned request handle.
     */
    ExecutionBuilder<ResultType, ProgressType> setTag(Object tag);

    /**
     * Set the maximum age of the returned result.
     */
    ExecutionBuilder<ResultType, ProgressType> setMaxAgeMillis(long maxAgeMillis);

    /**
     * Set the key under which the result is cached.
     */
    ExecutionBuilder<ResultType, ProgressType> setCacheKey(String cacheKey);
}
