/*
 * Orders queue entries by priority, most urgent first, then by lower sequence number, so entries
 * of equal priority keep sequence order.
 */
package agent.executor;

import java.util.Comparator;

public class PriorityComparator implements Comparator<QueueEntry> {
	@Override
	public int compare(QueueEntry a, QueueEntry b) {
		if(a.getPriority().equals(b.getPriority())) {
			return compareSequence(a.getSequenceNumber(), b.getSequenceNumber());
		} else {
			return a.getPriority().compareTo(b.getPriority());
		}
	}

	/**
	 * An explicit three-way comparison avoids the overflow that subtracting two longs and casting
	 * to int could produce.
	 */
	private int compareSequence(long a, long b) {
		return ((a < b) ? -1 : (a == b) ? 0 : 1);
	}
}
