/*
 * Coordinates cached, deduplicated background work keyed by an agent identifier. A request first
 * goes through enqueueFetch, which looks in the cache on the primary queue. A miss leads to
 * dispatch, which either starts one Agent on the secondary queue through startAgent or attaches
 * the request to the agent already running for that identifier. When the task finishes, its
 * callback unregisters the agent, publishes the result through the RequestController and stores it
 * in the cache. Returned handles are tracked in a ListenerRegistry, and onDeactivate sweeps
 * overdue agents and listener state.
 */
package agent;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import agent.cache.CacheCallback;
import agent.cache.CacheFetcher;
import agent.cache.CacheStore;
import agent.executor.QueueEntry;
import agent.executor.Scheduler;
import agent.handle.HandleBuilder;
import agent.handle.RequestHandle;
import agent.handler.HandlerStore;
import agent.lifecycle.Heartbeat;
import agent.lifecycle.LifecycleListener;
import agent.callback.Callback;
import agent.policy.RequestPolicy;
import agent.request.CacheRequest;
import agent.request.RequestController;
import agent.task.AgentTask;

/**
 * The central storage for running Agents
 * */
public class AgentManager implements LifecycleListener {

    private static final String TAG = "b";

    /**
     * Process-wide managers by name; the name "<def>" is reserved for the lazily built default.
     */
    private static final ConcurrentHashMap<String, AgentManager> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Running agents by identifier, at most one per identifier as enforced by registerAgent; the
     * map is synchronized, and compound check-then-act steps lock on it explicitly.
     */
    private final Map<String, Agent> agents;

    private final String identifier;

    private final CacheStore cache;
    private final Scheduler primaryQueue;
    private final Scheduler secondaryQueue;
    private final RequestController resultStore;
    private final Heartbeat timer;
    private final HandlerStore notifier;
    private final HandleBuilder handleBuilder;
    private final ListenerRegistry listeners;
    /**
     * A random UUID made per manager and registered with the notifier in onActivate.
     */
    private final String sessionId;

    /**
     * Drops agents that have given up and cancels overdue ones.
     * */
    private void cancelOverdueAgents() {

        // Holding the map lock for the whole sweep keeps registerAgent from adding agents until it
        // finishes.
        synchronized (agents) {
            // iterate through a snapshot of the agent set
            // since removeAgent modifies the map inside the loop body
            HashSet<String> keys = new HashSet<String>(agents.keySet());
            String key;
            Agent agent;
            for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext(); ) {
                key = (String) keysIterator.next();
                agent = findAgent(key);
                if (agent == null) {
                    continue;
                }
                // Agents that give up are dropped from the map outright; agents not yet cancelled
                // and past due are cancelled but left registered here; already-cancelled or
                // on-time agents are skipped.
                if (agent.shouldGiveUp()) {
                    String.format("Giving up on overdue agent %s", new Object[]{agent});
                    removeAgent(key);
                } else if (agent.isCancelled() || !agent.isOverdue()) {
                    continue;
                } else {
                    String.format("Cancelling overdue agent %s", new Object[]{agent});
                    cancelAgent(key);
                }
            }
        }

    }

    private void cancelAgent(String agentIdentifier) {
        Agent agent = findAgent(agentIdentifier);
        if (agent != null) {
            agent.cancel();
        }
    }

    private void purgeListeners() {
        listeners.purgeExpired();
    }

    /**
     * Joins a request to a running agent: when the agent has a queue entry whose priority compares
     * below the request's, that entry's sequence number is reposted on the secondary queue at the
     * request's priority.
     */
    private <ResultType, ProgressType> void attachToAgent(Agent agent, CacheRequest<ResultType, ProgressType> request) {
        QueueEntry queuedAgent = agent.getQueueEntry();
        if (queuedAgent != null && queuedAgent.getPriority().compareTo(request.getPriority()) < 0) {
            this.secondaryQueue.postAt(queuedAgent.getSequenceNumber(), request.getPriority());
        }

        // The agent keeps the longest time-to-live of any attached request, and that value later
        // sets the cache lifetime of the result; e.g. an agent at 60000 joined by a request at
        // 300000 ends up with 300000.
        agent.setTimeToLive(Math.max(agent.getTimeToLive(), request.getTimeToLive()));
        agent.notifyAttached();
    }

    public static AgentBuilder newBuilder(String agentIdentifier) {
        return new AgentBuilder(agentIdentifier);
    }

    /**
     * Copies the builder's collaborators; the listener registry shares the cache so it can evict
     * entries nobody listens to.
     */
    protected AgentManager(AgentBuilder builder) {

        this.identifier = builder.getAgentName();
        this.cache = builder.getCacheStore();
        this.handleBuilder = builder.getResponder();
        builder.getRequestPolicy();
        this.primaryQueue = builder.getCacheExecutor();
        this.secondaryQueue = builder.getAgentExecutor();
        this.resultStore = builder.getRequestController();
        this.timer = builder.getThrottle();
        this.notifier = builder.getHandlerCache();
        this.agents = Collections.synchronizedMap(new HashMap<String, Agent>());

        this.listeners = new ListenerRegistry(cache, builder.getTimeoutMillis());
        this.sessionId = UUID.randomUUID().toString();
    }

    /**
     * Schedules a cache lookup on the primary queue. storeNull decides what a miss means: true
     * delivers null to the request, as requestFetch needs since it has no task to run; false falls
     * through to dispatch so an agent computes the value.
     */
    private <ResultType, ProgressType> void enqueueFetch(final CacheRequest<ResultType, ProgressType> request,
                                                        final boolean storeNull) {

        final CacheFetcher<ResultType, ProgressType> fetcher = new CacheFetcher(this.cache, request,
            new CacheCallback<ResultType, ProgressType>() {
                @Override
                public void onResult(CacheRequest<ResultType, ProgressType> request, ResultType cacheResult) {
                    try {
                        if (cacheResult != null) {
                            AgentManager.this.resultStore.deliverResult(request, cacheResult);

                        } else if (storeNull) {
                            AgentManager.this.resultStore.deliverResult(request, null);
                        } else {
                            AgentManager.this.dispatch(request);
                        }
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Cache result was of an unexpected type");
                    }

                }
            });
        // The entry carries the request's max age and priority, stamped with the primary queue's
        // current time.
        QueueEntry queueEntry =
                new QueueEntry(this.primaryQueue.currentTime(), fetcher, request.getMaxAgeMillis(), request.getPriority());
        this.primaryQueue.schedule(queueEntry);
    }

    /**
     * Run agent task and write results to cache, notifying all listeners to the result
     * @param <T> Result type for the agent task
     * @param <P> Progress type for the agent task
     */
    private <T, P> void startAgent(final CacheRequest<T, P> request) {

        // The agent's queue entry uses the task's own max age rather than the request's, and
        // reports to the agent through setListener.
        AgentTask<T, P> agentTask = request.getAgentTask();
        final QueueEntry queueEntry = new QueueEntry(secondaryQueue.currentTime(), agentTask,
                agentTask.getMaxAgeMillis(), request.getPriority());
        Agent agent = Agent.create(request, agentTask, queueEntry);
        queueEntry.setListener(agent);
        // Registering before scheduling lets a concurrent dispatch for the same identifier find
        // this agent and attach instead of starting a second one; registerAgent throws if one is
        // already present.
        registerAgent(request.getAgentIdentifier(), agent);
        agentTask.setAgent(this);
        agentTask.addListener(new Callback<T, P>() {
            @Override
            public void onResult(String key, T result) {
                // The agent is removed before publishing, so a request arriving afterwards starts
                // fresh. If the agent was already dropped, for example by cancelOverdueAgents
                // giving up on it, the result is still published but not cached.
                Agent finished = AgentManager.this.removeAgent(key);
                AgentManager.this.resultStore.publishResult(key, result);
                if (finished != null) {
                    AgentManager.this.cache.put(key, result, finished.getTimeToLive());
                }
            }
        });

        secondaryQueue.schedule(queueEntry);
    }

    /**
     * Registers a running agent; only one agent may run per identifier.
     */
    private void registerAgent(String agentIdentifier, Agent agent) {
        // Check and insert happen under one lock so two callers cannot both register the same
        // identifier.
        synchronized (agents) {
            if (agents.containsKey(agentIdentifier)) {
                throw new RuntimeException("More than one agent started for agentIdentifier: " + agentIdentifier);
            }
            agents.put(agentIdentifier, agent);
        }
    }

    private Agent findAgent(String agentIdentifier) {
        return agents.get(agentIdentifier);
    }

    private Agent removeAgent(String agentIdentifier) {
        return agents.remove(agentIdentifier);
    }

    public static AgentManager getDefault() {
        // Lock-free fast path; createDefault rechecks under a lock so only one default is built
        // and stored.
        AgentManager inst = INSTANCES.get("<def>");
        return inst == null ? createDefault() : inst;
    }

    private static AgentManager createDefault() {
        synchronized (INSTANCES) {
            AgentManager inst = INSTANCES.get("<def>");
            if (inst == null) {
                inst = AgentManager.newBuilder("<def>").build();
                String.format("Built Default %s", new Object[] { inst });
                INSTANCES.put("<def>", inst);
            }

            return inst;
        }
    }

    public static AgentManager getInstance(String name) {
        // The default goes through getDefault so it is created on demand; any other name returns
        // null until registerInstance stores it.
        if ("<def>".equals(name)) {
            return getDefault();
        }
        return INSTANCES.get(name);
    }

    /**
     * Registers an instance under the given name.
     */
    protected static void registerInstance(String name, AgentManager instance) {
        // An existing instance under the same name is replaced.
        INSTANCES.put(name, instance);
    }

    /**
     * Registers the request, then starts a new agent or attaches to the running one.
     */
    private <ResultType, ProgressType> void dispatch(CacheRequest<ResultType, ProgressType> request) {
        // String literals are interned, so this lock is shared by every AgentManager in the
        // process; adding the request and choosing between starting and attaching happen as one
        // step.
        String lockKey = "executionLock";
        synchronized (lockKey) {
            this.resultStore.addRequest(request);
            Agent agent = this.findAgent(request.getAgentIdentifier());
            if (agent == null) {
                this.startAgent(request);
            } else {
                this.attachToAgent(agent, request);
            }

        }
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void detachListener(RequestHandle handle, String agentIdentifier, Callback listener) {
        // Removes the listener from result delivery and the handle from the registry; if that
        // empties the identifier's list, the next purge starts its eviction deadline.
        resultStore.removeListener(agentIdentifier, listener);
        listeners.remove(agentIdentifier, handle);
    }


    @Override
    public boolean hasActiveAgents() {
        // True while any agent is registered, including cancelled agents that are still in the
        // map.
        return agents.size() > 0;
    }

    @Override
    public void onActivate() {
        notifier.register(this.getSessionId());
    }

    @Override
    public void onDeactivate() {
        // Results are cleaned up first, then overdue agents are cancelled or dropped, then empty
        // listener lists are purged, which can start or complete cache eviction for identifiers
        // nobody listens to.
        this.resultStore.cleanUp();
        this.cancelOverdueAgents();
        this.purgeListeners();
    }

    /**
     * Attaches to a running agent for the identifier, or fetches the cached value.
     */
    public <ResultType, ProgressType> RequestHandle requestFetch(final String agentIdentifier, final RequestPolicy requestPolicy,
             final Callback<ResultType, ProgressType> listener) {
        // The handle is registered before any work starts, which also cancels a pending eviction
        // for this identifier.
        RequestHandle handle = createHandle(listener, agentIdentifier);
        // Built from the identifier alone; in this method the request only reads the cache or
        // shares a running agent's result and never starts an agent.
        HollowAgent<ResultType, ProgressType> agent = new HollowAgent(agentIdentifier);

        CacheRequest<ResultType, ProgressType> request =
                new CacheRequest<ResultType, ProgressType>(agent, listener, requestPolicy);
        Agent currentAgent = this.findAgent(agentIdentifier);
        // With an agent running, the request joins it directly and skips the cache; otherwise a
        // cache miss delivers null because storeNull is true.
        if (currentAgent != null) {
            this.resultStore.addRequest(request);
            this.attachToAgent(currentAgent, request);
        } else {
            // prepare is called only on the cache path, when no agent is running.
            requestPolicy.prepare();
            this.enqueueFetch(request,true);
        }
        return handle;
    }

    public <ResultType, ProgressType> RequestHandle request(final AgentTask<ResultType, ProgressType> agentTask,
                     final RequestPolicy requestPolicy,
                     final Callback<ResultType, ProgressType> listener) {
        // The heartbeat is made to run before any work is queued.
        this.timer.ensureRunning();
        String agentIdentifier = agentTask.getAgentIdentifier();
        RequestHandle handle = createHandle(listener, agentIdentifier);

        CacheRequest<ResultType, ProgressType> request =
                new CacheRequest<ResultType, ProgressType>(agentTask, listener, requestPolicy);

        // refresh on cache if flag set : discard any previous stored values
        if (request.isRefresh()) {
            this.cache.remove(agentIdentifier);
        }

        // no cache to consult for this task : dispatch and let deferred queue processor handle
        // the cache fetch
        if (request.isCacheDisabled() || request.isRefresh()) {
            this.dispatch(request);
        } else {
            // Otherwise the cache is tried first, and a miss dispatches because storeNull is
            // false.
            this.enqueueFetch(request, false);
        }
        return handle;
    }

    /**
     * handleBuilder is one shared mutable builder; locking it and clearing it before and after
     * each build keeps one caller's manager, identifier or listener out of another caller's
     * handle.
     */
    private <T, P> RequestHandle createHandle(final Callback<T, P> listener,
                                              final String identifier) {
        RequestHandle handle;
        synchronized (handleBuilder) {
            handleBuilder.clear();
            handleBuilder.setManager(this);
            handleBuilder.setAgentIdentifier(identifier);
            handleBuilder.setListener(listener);
            handle = handleBuilder.build();
            handleBuilder.clear();
        }
        // Done outside the builder lock; the registry takes its own locks.
        listeners.add(identifier, handle);
        return handle;
    }
}
