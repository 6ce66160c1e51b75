package agent.lifecycle;

public interface Heartbeat {

    void register(LifecycleListener listener);

    /**
     * Records activity, starting the heartbeat if it has stopped.
     */
    void beat();

    void ensureRunning();
}
