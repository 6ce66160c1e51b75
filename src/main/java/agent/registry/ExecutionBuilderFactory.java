package agent.registry;

import agent.task.AgentTask;
import agent.callback.Callback;
import agent.policy.RequestPolicy;
/**
 * Produces ExecutionBuilders for tasks and keeps the policies registered with it.
 */
public interface ExecutionBuilderFactory {

    /**
     * Register a RequestPolicy entry for use with this factory.
     */
    void register(String policyId, RequestPolicy requestPolicy);

    /**
     * Prepare the execution of the agentTask.
     */
    <ResultType, ProgressType> ExecutionBuilder<ResultType, ProgressType> createFor(AgentTask<ResultType, ProgressType> agentTask);

    /**
     * Shortcut to get an ExecutionBuilder for a cached task.
     */
    <ResultType, ProgressType> ExecutionBuilder<ResultType, ProgressType> create(Object tag, String policyId, String executorKey, Callback<ResultType, ProgressType> callbacks, RequestPolicy overridePolicy);
}
