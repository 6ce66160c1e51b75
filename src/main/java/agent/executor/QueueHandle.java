/*
 * Pairs a QueueEntry with the Future running it, forwarding cancel and done queries to the future.
 * It stores an absolute expiry time computed once at construction from the caller's current time
 * plus the entry's deadline. Equality and hashing use only the sequence number, consistent with
 * QueueEntry.
 */
package agent.executor;

import java.util.concurrent.Future;
import agent.HashCodeBuilder;

public class QueueHandle {
	private final QueueEntry entry;
	private volatile int cachedHash;
	private final Future future;
	private long expiresAt;

	public QueueHandle(QueueEntry entry, Future future, long now) {
		this.entry = entry;
		this.future = future;

		computeExpiry(now);
	}

	/**
	 * The deadline is treated as an offset, e.g. now 1000 and deadline 500 gives expiresAt 1500.
	 */
	private void computeExpiry(long now) {
		expiresAt = now + entry.getDeadline();
	}

	public void cancel(boolean mayInterruptIfRunning) {
		future.cancel(mayInterruptIfRunning);
	}

	public long getSequenceNumber() {
		return entry.getSequenceNumber();
	}

	public boolean isDone() {
		return future.isDone();
	}

	/**
	 * Strictly later: at now 1500 with expiresAt 1500 the handle is not yet expired.
	 */
	public boolean isExpired(long now) {
		return now > expiresAt;
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof QueueHandle) {
			return getSequenceNumber() == ((QueueHandle) other).getSequenceNumber();
		} else if(other instanceof QueueEntry) {
			return getSequenceNumber() == ((QueueEntry) other).getSequenceNumber();
		}

		return super.equals(other);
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
