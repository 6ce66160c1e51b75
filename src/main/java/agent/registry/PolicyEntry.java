/*
 * Immutable pair of a key and a request policy, read by AgentHub to rebuild a handle for a cached
 * task.
 */
package agent.registry;

import agent.policy.RequestPolicy;
public class PolicyEntry {

    private final String key;

    private final RequestPolicy policy;

    public PolicyEntry(String key, RequestPolicy policy) {
        this.key = key;
        this.policy = policy;
    }

    public String getKey() {
        return key;
    }

    public RequestPolicy getPolicy() {
        return policy;
    }
}
