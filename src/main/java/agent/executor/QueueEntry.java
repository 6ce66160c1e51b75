/*
 * One queued unit of work: a runnable with a sequence number, deadline, priority and an optional
 * listener. The sequence number is its identity, so an entry equals and hashes like a QueueHandle
 * with the same number, letting either be used to find the other in hash collections. Priority can
 * be changed after creation.
 */
package agent.executor;

import agent.HashCodeBuilder;

public class QueueEntry {
	private final Runnable runnable;
	private EntryListener listener;
	private final long sequenceNumber;
	/**
	 * Zero means the hash is not yet computed, so it is built on first use.
	 */
	private volatile int cachedHash;
	private final long deadline;
	private Priority priority;


	public QueueEntry(long sequenceNumber, Runnable run, long deadline, Priority priority) {
		this.sequenceNumber = sequenceNumber;
		this.runnable = run;
		this.priority = priority;
		this.deadline = deadline;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public long getDeadline() {
		return deadline;
	}

	public Priority getPriority() {
		return priority;
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public void fire() {
		// Reading the field once keeps the null check and the call on the same listener if
		// setListener runs concurrently.
		EntryListener current = listener;
		if(current != null)
			current.onEntryFired(this);
	}

	/**
	 * Equal to any entry or handle with the same sequence number, matching the hashCode below.
	 */
	@Override
	public boolean equals(Object other) {
		if(other instanceof QueueEntry) {
			return getSequenceNumber() == ((QueueEntry) other).getSequenceNumber();
		} else if(other instanceof QueueHandle) {
			return getSequenceNumber() == ((QueueHandle) other).getSequenceNumber();
		}

		return super.equals(other);
	}

	public void setListener(EntryListener listener) {
		this.listener = listener;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	@Override
	public int hashCode() {
		if(cachedHash == 0) {
			HashCodeBuilder builder = new HashCodeBuilder();
			builder.appendLong(getSequenceNumber());
			cachedHash = builder.toHashCode();
		}

		return cachedHash;
	}
}
