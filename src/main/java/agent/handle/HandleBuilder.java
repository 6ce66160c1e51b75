package agent.handle;

import agent.AgentManager;
import agent.callback.Callback;
/**
 * Makes the RequestHandle for one request; AgentManager shares one builder and clears it around
 * each build.
 */
public interface HandleBuilder {

    void clear();

    void setManager(AgentManager manager);

    void setAgentIdentifier(String agentIdentifier);

    void setListener(Callback listener);

    RequestHandle build();
}
