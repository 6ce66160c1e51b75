/*
 * Collects the parts an AgentManager needs through chainable setters, then build() fills every
 * part still null, or a timeout of zero or less, with a default from the protected create methods.
 * The manager is built from the builder itself, so it sees only values present when build() runs.
 * The new manager is then registered globally under its identifier and with the throttle. Order
 * matters inside build(): the handler cache must exist before the default request controller is
 * created.
 */
package agent;

import agent.cache.CacheStore;
import agent.cache.MemoryCache;
import agent.executor.ExecutorServices;
import agent.executor.Scheduler;
import agent.lifecycle.FixedThrottle;
import agent.lifecycle.Heartbeat;
import agent.handler.HandlerStore;
import agent.policy.DefaultTaskOptions;
import agent.policy.RequestPolicy;
import agent.request.DefaultRequestController;
import agent.request.RequestController;
import agent.handle.DefaultResponder;
import agent.handle.HandleBuilder;
import java.util.concurrent.TimeUnit;

/**
 * Builder to control the parameters of the new {@link AgentManager} instance to create.
 */
public class AgentBuilder {

    /**
     * Two minutes, or 120000 ms. It is passed only to the default throttle; timeoutMillis falls
     * back to 500 ms instead.
     */
    private static final long defaultTimeout = TimeUnit.MINUTES.toMillis(2);

    private RequestPolicy requestPolicy;

    private HandlerStore handlerCache;

    private Heartbeat throttle;

    private Scheduler agentExecutor;

    private RequestController requestController;

    private HandleBuilder responder;

    private Scheduler cacheExecutor;

    private CacheStore cacheStore;

    private final String agentName;

    private long timeoutMillis;

    /**
     * Only the name is required up front; every other part may stay null until build() supplies a
     * default.
     */
    public AgentBuilder(String name) {
        agentName = name;
    }

    /**
     * Provide a {@link RequestPolicy} for the new {@link AgentManager}.
     */
    public AgentBuilder setRequestPolicy(RequestPolicy requestPolicy) {
        this.requestPolicy = requestPolicy;
        return this;
    }

    /**
     * Provide the {@link HandlerStore} used by the default request controller.
     */
    public AgentBuilder setHandlerCache(HandlerStore handlerCache) {
        this.handlerCache = handlerCache;
        return this;
    }

    public AgentBuilder setThrottle(Heartbeat throttle) {
        this.throttle = throttle;
        return this;
    }

    /**
     * Create an {@link AgentManager} instance with the options of this builder.
     *
     * All null parameters will be assigned a default value.
     */
    public AgentManager build() {
        // Each check keeps a value the caller already set and only creates a default for a null
        // one, so a subclass can override any create method to change one default.
        if (getCacheStore() == null) {
            setCacheStore(createCacheStore());
        }
        if (getResponder() == null) {
            setResponder(createResponder());
        }
        if (getRequestPolicy() == null) {
            setRequestPolicy(createRequestPolicy());
        }
        if (getCacheExecutor() == null) {
            setCacheExecutor(createCacheExecutor());
        }
        if (getAgentExecutor() == null) {
            setAgentExecutor(createAgentExecutor());
        }
        // This step must stay ahead of the request controller step, because
        // createRequestController throws IllegalStateException when no handler cache is set.
        if (getHandlerCache() == null) {
            setHandlerCache(createHandlerCache());
        }
        if (getRequestController() == null) {
            setRequestController(createRequestController());
        }
        if (getThrottle() == null) {
            setThrottle(createThrottle());
        }
        // A timeout that was never set is still 0 here, so it becomes 500 ms; a negative value set
        // by the caller is also replaced by 500.
        if (getTimeoutMillis() <= 0) {
            setTimeoutMillis(500);
        }
        // The manager receives the builder itself, so every default above must be in place before
        // this call.
        AgentManager agentManager = new AgentManager(this);

        // Registration uses the identifier of the finished manager, so it happens only after
        // construction.
        AgentManager.registerInstance(agentManager.getIdentifier(), agentManager);

        // The throttle here is either the one passed to setThrottle or the default FixedThrottle
        // created above.
        getThrottle().register(agentManager);
        return agentManager;
    }

    //Default creators of the parameters of an AgentManager
    protected Scheduler createAgentExecutor() {
        // Each call builds a new Scheduler, so the agent, cache and listener executors are three
        // separate instances, told apart only by name.
        ExecutorServices.ExecutorServicesBuilder builder = ExecutorServices.newBuilder();
        builder.setName("AgentExecutorService");
        return builder.build();
    }

    protected RequestPolicy createRequestPolicy() {
        return new DefaultTaskOptions().build();
    }

    protected RequestController createRequestController() {
        if (getHandlerCache() == null) {
            throw new IllegalStateException("Cannot createDefaultAgentRequestController before setting HandlerCache");
        } else {
            // The listener executor is created here and not stored on the builder. A controller
            // passed to setRequestController skips this method and never gets one.
            return new DefaultRequestController(createListenerExecutor(), getHandlerCache());
        }
    }

    protected CacheStore createCacheStore() {
        // The default MemoryCache builder creates its own FixedThrottle, separate from the agent
        // throttle built by createThrottle.
        return MemoryCache.newBuilder().build();
    }

    protected HandleBuilder createResponder() {
        return new DefaultResponder();
    }

    protected Scheduler createCacheExecutor() {
        ExecutorServices.ExecutorServicesBuilder builder = ExecutorServices.newBuilder();
        builder.setName("CacheExecutorService");
        return builder.build();
    }

    protected HandlerStore createHandlerCache() {
        return new HandlerStore();
    }

    protected Heartbeat createThrottle() {
        return new FixedThrottle(defaultTimeout, 250);
    }

    protected Scheduler createListenerExecutor() {
        ExecutorServices.ExecutorServicesBuilder builder = ExecutorServices.newBuilder();
        builder.setName("ListenerExecutorService");
        return builder.build();
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public Scheduler getAgentExecutor() {
        return agentExecutor;
    }

    public RequestController getRequestController() {
        return requestController;
    }

    public CacheStore getCacheStore() {
        return cacheStore;
    }

    public HandleBuilder getResponder() {
        return responder;
    }

    public Scheduler getCacheExecutor() {
        return cacheExecutor;
    }

    public RequestPolicy getRequestPolicy() {
        return requestPolicy;
    }

    public HandlerStore getHandlerCache() {
        return handlerCache;
    }

    public String getAgentName() {
        return agentName;
    }

    public Heartbeat getThrottle() {
        return throttle;
    }

    /**
     * Zero or a negative value is kept here but replaced by 500 ms when build() runs.
     */
    public AgentBuilder setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public AgentBuilder setAgentExecutor(Scheduler agentExecutor) {
        this.agentExecutor = agentExecutor;
        return this;
    }

    public AgentBuilder setRequestController(RequestController requestController) {
        this.requestController = requestController;
        return this;
    }

    /**
     * Provide a CacheStore for the Agent.
     *
     * The default CacheStore implementation is MemoryCache.
     */
    public AgentBuilder setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        return this;
    }

    /**
     * Unlike the other setters this one returns void, so it cannot be chained.
     */
    public void setResponder(HandleBuilder responder) {
        this.responder = responder;
    }

    public AgentBuilder setCacheExecutor(Scheduler cacheExecutor) {
        this.cacheExecutor = cacheExecutor;
        return this;
    }
}
