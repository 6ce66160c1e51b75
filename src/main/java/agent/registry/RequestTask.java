/*
 * Builds in one of two ways. With a task, it makes a fresh options object, fixes the UI looper,
 * applies its caching settings and calls request. Without a task, it reuses a stored key and
 * policy and calls requestFetch instead. In both cases the handle is recorded with AgentHub under
 * the tag, policy and cacheKey. The setters only store values that build reads.
 */
package agent.registry;

import android.util.Log;

import agent.AgentManager;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.handle.RequestHandle;
import agent.policy.RequestPolicy;
import agent.policy.TaskOptions;
import agent.task.AgentTask;

/**
 * The ExecutionBuilder of a TaskFactory: runs a task (or, for a stored key, re-attaches to it)
 * through the AgentManager of its queue and records the handle under the caller's tag.
 */
class RequestTask<R, P> implements ExecutionBuilder<R, P> {
    private static final String LOG_TAG = "h";
    /**
     * HandlerStore maps this id to the main looper, so results are delivered on the main thread.
     */
    private static final String UI_LOOPER_ID = "uiLooperId";

    private final String queueName;
    private final AgentTask<R, P> task;
    private final Class<? extends TaskOptions> optionsClass;
    private final PolicyRegistry policies;
    /**
     * storedKey and storedPolicy are null on the task path and are read only when task is null.
     */
    private final String storedKey;
    private final RequestPolicy storedPolicy;
    private Object tag;
    private String cacheKey;
    private Callback<R, P> callback;
    private boolean cacheable;
    private long maxAgeMillis;

    RequestTask(String queueName, AgentTask<R, P> task, Class<? extends TaskOptions> optionsClass,
                PolicyRegistry policies) {
        this.queueName = queueName;
        this.task = task;
        this.optionsClass = optionsClass;
        this.policies = policies;
        this.storedKey = null;
        this.storedPolicy = null;
    }

    RequestTask(String queueName, Class<? extends TaskOptions> optionsClass, PolicyRegistry policies, Object tag,
                String id, String key, Callback<R, P> callback, RequestPolicy policy) {
        this.queueName = queueName;
        this.task = null;
        this.optionsClass = optionsClass;
        this.policies = policies;
        this.tag = tag;
        this.cacheKey = id;
        this.storedKey = key;
        this.callback = callback;
        // An explicit policy wins. Otherwise the policy is looked up in the registry under id,
        // which also becomes cacheKey.
        this.storedPolicy = policy != null ? policy : policies.get(id);
    }

    @Override
    public RequestHandle build() {
        AgentManager manager = AgentManager.getInstance(queueName);
        // A SimpleCallback is used when none was set, so the manager always gets a listener, and
        // the result is then ignored.
        Callback<R, P> listener = callback != null ? callback : new SimpleCallback<R, P>();
        RequestPolicy policy;
        RequestHandle handle;
        if (task == null) {
            policy = storedPolicy;
            handle = manager.requestFetch(storedKey, policy, listener);
        } else {
            // This uses a new instance per build, reset first. Parallel, singleton, keepAlive and
            // timeout stay at their reset values. Cacheable and max age default to false and 0
            // here, which gives a time to live of 0.
            policy = createOptions().reset().setLooperId(UI_LOOPER_ID).setCacheable(cacheable)
                    .setMaxAgeMillis(maxAgeMillis).build();
            handle = manager.request(task, policy, listener);
        }
        // On the fetch path, the policy recorded here is the stored one.
        AgentHub.storeResult(queueName, tag, handle, policy, cacheKey);
        return handle;
    }

    private TaskOptions createOptions() {
        try {
            // Class.newInstance needs an accessible no-arg constructor. A failure is logged and
            // rethrown as an IllegalStateException.
            return optionsClass.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            Log.e(LOG_TAG, "Cannot create " + optionsClass, ex);
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public ExecutionBuilder<R, P> setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    /**
     * The result goes to the last callback set, whichever of onSuccess, onError and onCancel set it.
     */
    @Override
    public ExecutionBuilder<R, P> onSuccess(Callback<R, P> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public ExecutionBuilder<R, P> onError(Callback<R, P> callback) {
        return onSuccess(callback);
    }

    @Override
    public ExecutionBuilder<R, P> onCancel(Callback<R, P> callback) {
        return onSuccess(callback);
    }

    @Override
    public ExecutionBuilder<R, P> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public ExecutionBuilder<R, P> setMaxAgeMillis(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
        return this;
    }

    @Override
    public ExecutionBuilder<R, P> setCacheKey(String cacheKey) {
        // This value is only passed to AgentHub.storeResult and does not change the key the task
        // runs under.
        this.cacheKey = cacheKey;
        return this;
    }
}
