package agent.handle;

import agent.AgentManager;
import agent.callback.Callback;
/**
 * The caller's hold on one request: cancelling it detaches the listener from the agent.
 */
public class RequestHandle {

    private final AgentManager manager;
    private final String agentIdentifier;
    private final Callback listener;

    RequestHandle(AgentManager manager, String agentIdentifier, Callback listener) {
        this.manager = manager;
        this.agentIdentifier = agentIdentifier;
        this.listener = listener;
    }

    public String getKey() {
        return agentIdentifier;
    }

    public void cancel() {
        manager.detachListener(this, agentIdentifier, listener);
    }
}
