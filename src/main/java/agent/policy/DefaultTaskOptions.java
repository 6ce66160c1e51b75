/*
 * A mutable holder for policy settings: each setter stores its value and returns this for
 * chaining, and build copies the fields into a RequestPolicy. The fields are package-private so
 * the RequestPolicy constructor can read them directly. No setter exists for priority, so every
 * policy built here keeps NORMAL.
 */
package agent.policy;

import agent.executor.Priority;

public class DefaultTaskOptions implements TaskOptions {

    String looperId;
    boolean parallel;
    boolean singleton;
    boolean keepAlive;
    long timeout;
    boolean cacheable;
    long maxAgeMillis;
    Priority priority = Priority.NORMAL;

    @Override
    public TaskOptions reset() {
        looperId = null;
        parallel = false;
        singleton = false;
        keepAlive = false;
        timeout = 0;
        cacheable = false;
        maxAgeMillis = 0;
        priority = Priority.NORMAL;
        return this;
    }

    @Override
    public TaskOptions setLooperId(String looperId) {
        this.looperId = looperId;
        return this;
    }

    @Override
    public TaskOptions setParallel(boolean parallel) {
        this.parallel = parallel;
        return this;
    }

    @Override
    public TaskOptions setSingleton(boolean singleton) {
        this.singleton = singleton;
        return this;
    }

    @Override
    public TaskOptions setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    @Override
    public TaskOptions setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public TaskOptions setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    @Override
    public TaskOptions setMaxAgeMillis(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
        return this;
    }

    @Override
    public RequestPolicy build() {
        // The policy takes a copy of the fields, so changing these options later does not alter a
        // policy already built.
        return new RequestPolicy(this);
    }
}
