/*
 * Builds RequestTask execution builders bound to one queue name, all sharing a single policy
 * registry. The constructor creates an options object of the given class via reflection and
 * registers three named policies: a UI looper policy, a serial background policy keyed by the
 * queue's session id, and a parallel background policy. Callers can add further policies through
 * register, which writes to the same registry the builders receive.
 */
package agent.registry;

import android.util.Log;
import agent.AgentManager;
import agent.task.AgentTask;
import agent.callback.Callback;
import agent.policy.DefaultTaskOptions;
import agent.policy.RequestPolicy;
import agent.policy.TaskOptions;
public class TaskFactory implements ExecutionBuilderFactory {
	private static final String LOG_TAG = "g";

	private final Class<? extends TaskOptions> taskClass;
	private final PolicyRegistry policies = new PolicyRegistry();
	private final String queueName;

	public TaskFactory(String queueName) {
		this(DefaultTaskOptions.class, queueName);
	}

	/**
	 * Reflection needs a public no-argument constructor; if creation fails the error is logged and
	 * a DefaultTaskOptions is used instead, so the result is never null.
	 */
	private TaskOptions createOptions() {
		TaskOptions taskInstance = null;

		try {
			taskInstance = taskClass.newInstance();
		} catch (InstantiationException ex) {
			Log.e(LOG_TAG, "Caught java.lang.InstantiationException", ex);
		} catch (IllegalAccessException ex) {
			Log.e(LOG_TAG, "Caught java.lang.IllegalAccessException", ex);
		}

		return taskInstance != null ? taskInstance : new DefaultTaskOptions();
	}

	@Override
	public <R, P> ExecutionBuilder<R, P> create(Object key, String id, String policy, Callback<R, P> callback, RequestPolicy defaultPolicy) {
		return new RequestTask<R, P>(queueName, taskClass, policies, key, id, policy, callback, defaultPolicy);
	}

	@Override
	public void register(String id, RequestPolicy policy) {
		policies.register(id, policy);
	}

	@Override
	public <R, P> ExecutionBuilder<R, P> createFor(AgentTask<R, P> task) {
		return new RequestTask<R, P>(queueName, task, taskClass, policies);
	}

	/**
	 * Fields must be assigned before createOptions, which reads taskClass, and before the
	 * AgentManager lookup, which uses queueName.
	 */
	public TaskFactory(Class<? extends TaskOptions> taskClass, String queue) {
		this.taskClass = taskClass;
		queueName = queue;
		TaskOptions defaultArgs = createOptions();

		// One options object is reused for all three policies, each builder chain starting with
		// reset().
		policies.register("uiPolicy", defaultArgs.reset().setLooperId("uiLooperId").build());
		policies.register("bgSerial",
				defaultArgs.reset().setLooperId(AgentManager.getInstance(queueName).getSessionId()).build());
		policies.register("bgParallel",
				defaultArgs.reset().setParallel(true).build());
	}
}
