/*
 * Contract for queueing entries, reading the clock and posting at a time.
 */
package agent.executor;

public interface Scheduler {
	public void schedule(QueueEntry... run);
	public long currentTime();
	public void postAt(long uptimeMillis, Priority highPriority);
}
