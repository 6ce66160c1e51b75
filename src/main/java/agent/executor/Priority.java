/*
 * Urgency levels; declaration order makes IMMEDIATE sort first and LOW last.
 */
package agent.executor;

public enum Priority {
	IMMEDIATE,
	HIGH,
	NORMAL,
	LOW,
}
