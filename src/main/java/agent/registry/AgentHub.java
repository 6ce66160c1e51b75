/*
 * Keeps two static maps keyed by executor id, each value created lazily on first use: a builder
 * factory (a new TaskFactory) and a CallbackRegistry. The prepare methods get the factory for an
 * id and start a builder for a task. Methods without an id use the default id, and prepareFor uses
 * the manager's identifier, so their registries are kept apart. storeResult records a handle's key
 * and policy under an agent id; getCachedResultFor later reads that entry and rebuilds a handle
 * through the same executor's factory.
 */
package agent.registry;

import android.text.TextUtils;

import agent.AgentManager;
import agent.task.AgentTask;
import agent.callback.Callback;
import agent.policy.RequestPolicy;
import agent.handle.RequestHandle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the callbacks associated with every AgentTask and provides a Factory for creating new {@link RequestHandle}s configured
 * based on previously registered {@link RequestPolicy}s.
 */
public class AgentHub {

    /**
     * Both maps live for the whole process and are shared by all callers; entries are added but
     * never removed here.
     */
    private static final ConcurrentHashMap<String, ExecutionBuilderFactory> factories = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, CallbackRegistry> executors = new ConcurrentHashMap<>();

    private static String defaultId = "<def>";

    /**
     * Prepare a request to execute the agentTask with the default executor id.
     */
    public static <ResultType, ProgressType> ExecutionBuilder<ResultType, ProgressType> prepare(AgentTask<ResultType, ProgressType> agentTask) {
        return prepareWithId(defaultId, agentTask);
    }

    public static <ResultType, ProgressType> ExecutionBuilder<ResultType, ProgressType> prepareWithId(String executorId, AgentTask<ResultType, ProgressType> agentTask) {
        ExecutionBuilderFactory factory = getFactory(executorId);
        return factory.createFor(agentTask);
    }

    public static <ResultType, ProgressType> ExecutionBuilder<ResultType, ProgressType> prepareFor(AgentManager manager, AgentTask<ResultType, ProgressType> agentTask) {
        return prepareWithId(manager.getIdentifier(), agentTask);
    }

    private static ExecutionBuilderFactory createFactory(String id) {
        // Checking again inside the lock means two threads that both miss in getFactory still end
        // up with the same factory for an id.
        synchronized (factories) {
            ExecutionBuilderFactory factory = factories.get(id);

            if (factory == null) {
                factory = new TaskFactory(id);
                factories.put(id, factory);
            }

            return factory;
        }
    }

    private static CallbackRegistry createExecutor(String id) {
        // Same lock-and-recheck pattern as createFactory, so each id maps to exactly one
        // CallbackRegistry.
        synchronized (executors) {
            CallbackRegistry executor = executors.get(id);

            if (executor == null) {
                executor = new CallbackRegistry();
                executors.put(id, executor);
            }

            return executor;
        }
    }

    private static ExecutionBuilderFactory getFactory(String executorId) {
        // The common case is a lock-free read; the lock is taken only when the id is missing.
        ExecutionBuilderFactory factory = factories.get(executorId);

        if (factory == null) {
            String message = "Created a new default instance of the StandardExecutionBuilderFactory for AgentExecutorId " + executorId;

            factory = createFactory(executorId);
        }

        return factory;
    }

    private static CallbackRegistry getExecutor(String executorId) {
        CallbackRegistry executor = executors.get(executorId);

        if (executor == null) {
            String message = "Created a new default instance of the StandardExecutionBuilderFactory for AgentExecutorId " + executorId;

            executor = createExecutor(executorId);
        }

        return executor;
    }

    public static void setDefaultTag(Object tag) {
        setTag(defaultId, tag);
    }

    public static void setTag(String executorId, Object tag) {
        CallbackRegistry executor = getExecutor(executorId);
        // By the code, this removes the listeners stored under the tag in that executor's
        // registry; it stores no tag.
        executor.removeListeners(tag);
    }

    public static void setDefaultKey(String key) {
        setKey(defaultId, key);
    }

    public static void setKey(String executorId, String key) {
        CallbackRegistry executor = getExecutor(executorId);
        // By the code, this removes the callback entry stored under the key; it sets nothing.
        executor.removeCallback(key);
    }

    /**
     * Get a RequestHandle for a stored agentTask by ID, or null if none is stored.
     */
    public static <ResultType, ProgressType> RequestHandle getCachedResult(Object tag, String agentId, Callback<ResultType, ProgressType> callback) {
        return getCachedResultFor(defaultId, tag, agentId, callback);
    }

    public static <ResultType, ProgressType> RequestHandle getCachedResultFor(String executorId, Object tag, String agentId, Callback<ResultType, ProgressType> callback) {
        CallbackRegistry executor = getExecutor(executorId);

        // The entry is whatever storeResult last put under this agent id for this executor.
        PolicyEntry entry = executor.getCallback(agentId);

        if (entry != null) {
            ExecutionBuilderFactory factory = getFactory(executorId);

            // The stored key and policy are passed to create, and build runs at once, so the
            // caller gets a finished handle, or null when nothing was stored.
            return factory.create(tag, agentId, entry.getKey(), callback, entry.getPolicy()).build();
        } else {
            return null;
        }
    }

    public static void registerPolicy(String policyId, RequestPolicy requestPolicy) {
        registerPolicyFor(defaultId, policyId, requestPolicy);
    }

    public static void registerPolicyFor(String executorId, String policyId, RequestPolicy requestPolicy) {
        ExecutionBuilderFactory factory = getFactory(executorId);
        factory.register(policyId, requestPolicy);
    }

    /**
     * Prepare the agentTask with the given tag set on its builder.
     */
    public static <ResultType, ProgressType> ExecutionBuilder<ResultType, ProgressType> prepareWithTag(Object tag, AgentTask<ResultType, ProgressType> agentTask) {
        return prepareWithIdAndTag(defaultId, tag, agentTask);
    }

    public static <ResultType, ProgressType> ExecutionBuilder<ResultType, ProgressType> prepareWithIdAndTag(String agentId, Object tag, AgentTask<ResultType, ProgressType> agentTask) {
        // Here agentId is used as the executor id that selects the factory.
        ExecutionBuilder<ResultType, ProgressType> builder = getFactory(agentId).createFor(agentTask);

        builder.setTag(tag);

        return builder;
    }

    static void storeResult(String executorId, Object tag, RequestHandle requestHandle, RequestPolicy requestPolicy, String agentId) {
        CallbackRegistry executor = getExecutor(executorId);

        // A null or empty agentId stores no callback entry, but the handle is still added as a
        // listener under the tag below.
        if (!TextUtils.isEmpty(agentId)) {
            executor.putCallback(agentId, requestHandle.getKey(), requestPolicy);
        }

        executor.addListener(tag, requestHandle);
    }
}
