package agent.policy;

/**
 * Builds a RequestPolicy. Implementations need a public no-arg constructor (TaskFactory makes them
 * by reflection).
 */
public interface TaskOptions {

    TaskOptions reset();

    TaskOptions setLooperId(String looperId);

    TaskOptions setParallel(boolean parallel);

    TaskOptions setSingleton(boolean singleton);

    TaskOptions setKeepAlive(boolean keepAlive);

    TaskOptions setTimeout(long timeout);

    TaskOptions setCacheable(boolean cacheable);

    TaskOptions setMaxAgeMillis(long maxAgeMillis);

    RequestPolicy build();
}
