/*
 * Callback that a QueueEntry invokes with itself when it fires.
 */
package agent.executor;

public interface EntryListener {
	public void onEntryFired(QueueEntry entry);
}
