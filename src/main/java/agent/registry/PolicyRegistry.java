/*
 * Maps policy ids to policies in a ConcurrentHashMap: registering an existing id replaces its
 * policy, and unknown ids return null.
 */
package agent.registry;

import agent.policy.RequestPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyRegistry {

    private final Map<String, RequestPolicy> policies = new ConcurrentHashMap<>();

    public RequestPolicy get(String policyId) {
        return policies.get(policyId);
    }

    public void register(String policyId, RequestPolicy taskOptions) {
        policies.put(policyId, taskOptions);
    }
}
