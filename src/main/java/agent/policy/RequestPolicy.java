package agent.policy;

import agent.executor.Priority;

/**
 * How a request is run and answered: the looper its results are delivered on, whether and for how
 * long its result is cached, and its priority. Built by a TaskOptions.
 */
public class RequestPolicy {

    final String looperId;
    final boolean parallel;
    final boolean singleton;
    final boolean keepAlive;
    final long timeout;
    final boolean cacheable;
    final long maxAgeMillis;
    final Priority priority;

    RequestPolicy(DefaultTaskOptions options) {
        looperId = options.looperId;
        parallel = options.parallel;
        singleton = options.singleton;
        keepAlive = options.keepAlive;
        timeout = options.timeout;
        cacheable = options.cacheable;
        maxAgeMillis = options.maxAgeMillis;
        priority = options.priority;
    }

    /**
     * Called before a cache read; a policy holds no state to set up, so there is nothing to do.
     */
    public void prepare() {
    }

    public String getLooperId() {
        return looperId;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public long getMaxAgeMillis() {
        return maxAgeMillis;
    }

    public Priority getPriority() {
        return priority;
    }
}
