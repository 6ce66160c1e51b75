package agent.request;

import agent.callback.Callback;
import agent.executor.Priority;
import agent.policy.RequestPolicy;
import agent.task.AgentTask;

/**
 * One caller's request for a task's result: the task, the caller's callback and the policy that
 * says how the result is cached and delivered.
 */
public class CacheRequest<ResultType, ProgressType> {

    private final AgentTask<ResultType, ProgressType> agentTask;
    private final Callback<ResultType, ProgressType> callback;
    private final RequestPolicy policy;
    private volatile boolean cancelled;

    public CacheRequest(AgentTask<ResultType, ProgressType> agentTask, Callback<ResultType, ProgressType> callback,
                        RequestPolicy policy) {
        this.agentTask = agentTask;
        this.callback = callback;
        this.policy = policy;
    }

    public AgentTask<ResultType, ProgressType> getAgentTask() {
        return agentTask;
    }

    public String getAgentIdentifier() {
        return agentTask.getAgentIdentifier();
    }

    /**
     * The cache key: results are cached under the agent identifier.
     */
    public String getKey() {
        return getAgentIdentifier();
    }

    public Callback<ResultType, ProgressType> getCallback() {
        return callback;
    }

    public String getLooperId() {
        return policy.getLooperId();
    }

    public long getMaxAgeMillis() {
        return policy.getMaxAgeMillis();
    }

    /**
     * How long the result stays cached: the max age when the request is cacheable, else nothing.
     */
    public long getTimeToLive() {
        return policy.isCacheable() ? policy.getMaxAgeMillis() : 0;
    }

    public Priority getPriority() {
        return policy.getPriority();
    }

    public boolean isCacheDisabled() {
        return !policy.isCacheable();
    }

    public boolean isRefresh() {
        return false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
    }
}
