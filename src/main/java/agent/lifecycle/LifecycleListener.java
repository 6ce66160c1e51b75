package agent.lifecycle;

/**
 * Told by a Heartbeat when work starts and when it has been idle; while hasActiveAgents or isEmpty
 * (the same "still busy?" question under two names) answers true, the heartbeat keeps going.
 */
public interface LifecycleListener {

    void onActivate();

    void onDeactivate();

    default boolean hasActiveAgents() {
        return false;
    }

    default boolean isEmpty() {
        return false;
    }
}
