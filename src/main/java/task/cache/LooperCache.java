/*
 * Hands out shared RequestPolicy instances, each built on first request and reused after: one
 * default, one for UI work and one per AgentManager. All three getters are static synchronized on
 * the class, so concurrent first calls cannot build two policies for the same slot. Every policy
 * is marked singleton with a timeout of 0.
 */
package task.cache;

import agent.AgentManager;
import agent.policy.DefaultTaskOptions;
import agent.policy.RequestPolicy;
import agent.policy.TaskOptions;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LooperCache {
    private static RequestPolicy defaultLooper;
    // One looper per agent manager, keyed by the manager's session id
    private static Map<AgentManager, RequestPolicy> keyedLoopers = Collections.synchronizedMap(new HashMap<>());
    private static RequestPolicy uiLooper;

    public static synchronized RequestPolicy getDefaultLooper() {
        // Unlike the other two, the default policy sets keepAlive and sets no looper id.
        if (defaultLooper == null) {
            TaskOptions defaultTaskOptions = new DefaultTaskOptions();
            defaultTaskOptions.setKeepAlive(true);
            defaultTaskOptions.setSingleton(true);
            defaultTaskOptions.setTimeout(0L);
            defaultLooper = defaultTaskOptions.build();
        }
        return defaultLooper;
    }

    public static synchronized RequestPolicy getKeyedLooper(AgentManager agentManager) {
        // The map key is the AgentManager object itself, matched by its equals and hashCode. Its
        // session id only becomes the looper id of the new policy.
        RequestPolicy requestPolicy = keyedLoopers.get(agentManager);
        if (requestPolicy == null) {
            TaskOptions defaultTaskOptions = new DefaultTaskOptions();
            defaultTaskOptions.setLooperId(agentManager.getSessionId());
            defaultTaskOptions.setSingleton(true);
            defaultTaskOptions.setTimeout(0L);
            RequestPolicy build = defaultTaskOptions.build();
            keyedLoopers.put(agentManager, build);
            return build;
        }
        return requestPolicy;
    }

    public static synchronized RequestPolicy getUiLooper() {
        if (uiLooper == null) {
            TaskOptions defaultTaskOptions = new DefaultTaskOptions();
            defaultTaskOptions.setLooperId("uiLooperId");
            defaultTaskOptions.setSingleton(true);
            defaultTaskOptions.setTimeout(0L);
            uiLooper = defaultTaskOptions.build();
        }
        return uiLooper;
    }
}
