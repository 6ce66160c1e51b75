/*
 * Hands out increasing long ids: first call gives 2, and after Long.MAX_VALUE it wraps back to 1.
 */
package agent.executor;

public class IdSequence {
	private long lastId = 1;

	public long nextId() {
		synchronized("IdSequenceLock") {
			lastId = (lastId >= Long.MAX_VALUE) ? 1 : lastId + 1;

			return lastId;
		}
	}
}
