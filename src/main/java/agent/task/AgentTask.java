package agent.task;

import agent.AgentManager;
import agent.callback.Callback;
/**
 * An AgentTask specifies a contract for a task run by an {@link AgentManager}.
 * <p/>
 * The 'ResultType' and 'ProgressType' generics specify the business types associated with this task.
 */
public interface AgentTask<ResultType, ProgressType> extends Runnable {

    /**
     * Return the name of this AgentTask.
     */
    String getName();

    /**
     * The identifier of this task's agent: requests with the same identifier share one run and its
     * cached result.
     */
    String getAgentIdentifier();

    /**
     * Returns the longest amount of time, in milliseconds, that it will take to get a result from this
     * AgentTask.
     */
    long getTimeoutMillis();

    /**
     * Registers a callback that receives this task's results and progress of the declared types.
     */
    void addListener(Callback<ResultType, ProgressType> listener);

    /**
     * Initialize the {@link AgentManager} which will be used to execute this task
     */
    void setAgent(AgentManager defaultCache);

    /**
     * Cancel this task.
     */
    void cancel();

    /**
     * The longest amount of time that an already completed result will be returned for rather
     * than performing the agent
     */
    long getMaxAgeMillis();

    /**
     * The time at which this AgentTask was first run. This number should be represented in
     * uptimeMillis.
     */
    long getStartMillis();

    /**
     * Called when the operation finishes.
     */
    void onFinish();
}
