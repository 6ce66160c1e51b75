/*
 * A subclass reports through sink, which passes the result to every added listener under the agent
 * identifier and then runs onFinish. onFinish calls the end hooks in a fixed order. The key
 * methods fall through in turn to getName, the runtime class name, so by default every instance of
 * one class shares one identifier. Timeout and expiry default to 0. setAgent records the manager
 * and a start time.
 */
package agent.task;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import agent.AgentManager;
import agent.callback.Callback;
/**
 * Base of the app's tasks. A subclass does its work in run() and reports once through
 * getCallback() (or getListener()); the key, timing and end-of-task hooks below are the spellings
 * subclasses override, each falling through to the next so the one overridden is used.
 */
public abstract class AbstractAgentTask<ResultType, ProgressType> implements AgentTask<ResultType, ProgressType> {

    /**
     * Copy-on-write lets addListener run while sink iterates over the listeners on another thread.
     */
    private final List<Callback<ResultType, ProgressType>> listeners = new CopyOnWriteArrayList<>();
    private AgentManager agent;
    private long startMillis;

    /**
     * Every spelling, including the interface's deliverResult and publish, reaches this deliver.
     * Each call therefore delivers once and runs onFinish once, and calling two spellings delivers
     * twice.
     */
    private final Callback<ResultType, ProgressType> sink = new Callback<ResultType, ProgressType>() {
        @Override
        public void onResult(String key, ResultType result) {
            deliver(key, result);
        }

        @Override
        public void onCompletion(String key, ResultType result) {
            deliver(key, result);
        }

        @Override
        public void deliver(String key, ResultType result) {
            for (Callback<ResultType, ProgressType> listener : listeners) {
                // The key passed in is ignored, and listeners always receive getAgentIdentifier().
                listener.deliver(getAgentIdentifier(), result);
            }
            // onFinish runs on the reporting thread, after all listeners have returned.
            onFinish();
        }
    };

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public String getAgentIdentifier() {
        return getKey();
    }

    public String getKey() {
        return getTaskKey();
    }

    public String getTaskKey() {
        return cacheKey();
    }

    public String cacheKey() {
        return getCacheKey();
    }

    public String getCacheKey() {
        return getTaskId();
    }

    public String getTaskId() {
        return getName();
    }

    @Override
    public long getTimeoutMillis() {
        return getTimeout();
    }

    public long getTimeout() {
        // A timeout of 0 means the task is never overdue, because Agent.isOverdue requires a
        // positive timeout.
        return 0;
    }

    @Override
    public long getMaxAgeMillis() {
        return getExpiry();
    }

    public long getExpiry() {
        return 0;
    }

    @Override
    public long getStartMillis() {
        return getStartTime();
    }

    public long getStartTime() {
        return startMillis;
    }

    @Override
    public void addListener(Callback<ResultType, ProgressType> listener) {
        listeners.add(listener);
    }

    @Override
    public void setAgent(AgentManager agent) {
        this.agent = agent;
        // This start time is taken when the task is attached to the manager, not when it runs.
        // Agent stamps its own start time when the entry fires.
        this.startMillis = SystemClock.uptimeMillis();
    }

    protected AgentManager getExecutor() {
        return agent;
    }

    protected Callback<ResultType, ProgressType> getCallback() {
        return sink;
    }

    protected Callback<ResultType, ProgressType> getListener() {
        return sink;
    }

    public void onPreExecute() {
    }

    public void onStart() {
    }

    /**
     * Runs once the result has been handed on; calls each end-of-task hook a subclass may override.
     */
    @Override
    public void onFinish() {
        onComplete();
        release();
        onFinished();
        finish();
        onCleanup();
        onRelease();
    }

    public void onComplete() {
    }

    public void release() {
    }

    public void onFinished() {
    }

    public void finish() {
    }

    public void onCleanup() {
    }

    public void onRelease() {
    }
}
