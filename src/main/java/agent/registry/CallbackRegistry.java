/*
 * Keeps two lookups: listener sets grouped per owner object, and policy entries keyed by task id.
 * The owner map holds keys weakly, so an owner that becomes unreachable drops its listener set
 * without an explicit remove.
 */
package agent.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import agent.policy.RequestPolicy;
import agent.request.ListenerSet;
import agent.handle.RequestHandle;
public class CallbackRegistry {
	/**
	 * WeakHashMap compares keys with equals, so owners equal to each other share one listener set.
	 */
	private final WeakHashMap<Object, ListenerSet> listenersByOwner = new WeakHashMap<Object, ListenerSet>();
	private final Map<String, PolicyEntry> callbacksById = new HashMap<String, PolicyEntry>();

	/**
	 * Cancels every listener of the owner before forgetting the set; an unknown owner is a no-op.
	 */
	public void removeListeners(Object owner) {
		ListenerSet listeners = listenersByOwner.get(owner);

		if(listeners != null) {
			listeners.cancelAll();
			listenersByOwner.remove(owner);
		}
	}

	public void removeCallback(String taskId) {
		callbacksById.remove(taskId);
	}

	public PolicyEntry getCallback(String taskId) {
		return callbacksById.get(taskId);
	}

	/**
	 * A second put with the same task id replaces the earlier entry.
	 */
	public void putCallback(String taskId, String policy, RequestPolicy taskOptions) {
		PolicyEntry entry = new PolicyEntry(policy, taskOptions);
		callbacksById.put(taskId, entry);
	}

	/**
	 * Creates the owner's set lazily on the first listener added.
	 */
	public void addListener(Object owner, RequestHandle listener) {
		ListenerSet listeners = listenersByOwner.get(owner);
		if(listeners == null) {
			listeners = new ListenerSet();
			listenersByOwner.put(owner, listeners);
		}
		listeners.add(listener);
	}
}
