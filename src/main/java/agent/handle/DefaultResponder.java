/*
 * A reusable HandleBuilder: the setters collect the manager, identifier and listener, and build
 * makes a RequestHandle from them. clear nulls all three fields so a shared builder carries
 * nothing from one request into the next.
 */
package agent.handle;

import agent.AgentManager;
import agent.callback.Callback;
public class DefaultResponder implements HandleBuilder {

    private AgentManager manager;
    private String agentIdentifier;
    private Callback listener;

    @Override
    public void clear() {
        manager = null;
        agentIdentifier = null;
        listener = null;
    }

    @Override
    public void setManager(AgentManager manager) {
        this.manager = manager;
    }

    @Override
    public void setAgentIdentifier(String agentIdentifier) {
        this.agentIdentifier = agentIdentifier;
    }

    @Override
    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public RequestHandle build() {
        // The fields are read at build time, so calling build after clear gives a handle holding
        // nulls.
        return new RequestHandle(manager, agentIdentifier, listener);
    }
}
