/*
 * Wraps one AgentTask together with the QueueEntry that runs it. When the entry fires,
 * onEntryFired stamps the start time and runs the start hooks of an AbstractAgentTask. isOverdue
 * measures from that stamp against the task's timeout. A sweep can cancel an overdue agent and
 * then give up on it with shouldGiveUp if it is still overdue later. The time to live comes from
 * the request and can be changed afterwards.
 */
package agent;

import android.os.SystemClock;

import agent.executor.EntryListener;
import agent.executor.QueueEntry;
import agent.request.CacheRequest;
import agent.task.AbstractAgentTask;
import agent.task.AgentTask;

/**
 * One running task in an AgentManager: its queue entry, how long its result is cached, and whether
 * it is past its timeout.
 */
class Agent implements EntryListener {

    private final AgentTask task;
    private final QueueEntry queueEntry;
    /**
     * This field is volatile because setTimeToLive may replace it while other threads read it.
     */
    private volatile long timeToLive;
    /**
     * This stays 0 until the entry fires, so isOverdue is false for an agent that is still queued.
     */
    private volatile long startMillis;
    private volatile boolean cancelled;
    /**
     * This counts the creating request as 1 and adds one per notifyAttached call. Only toString
     * reads it.
     */
    private int attached = 1;

    private Agent(AgentTask task, QueueEntry queueEntry, long timeToLive) {
        this.task = task;
        this.queueEntry = queueEntry;
        this.timeToLive = timeToLive;
    }

    static Agent create(CacheRequest request, AgentTask task, QueueEntry queueEntry) {
        // For example, a cacheable policy with a max age of 60000 gives a time to live of 60000. A
        // non-cacheable policy gives 0.
        return new Agent(task, queueEntry, request.getTimeToLive());
    }

    @Override
    public void onEntryFired(QueueEntry entry) {
        // Uptime is used because it does not jump when the wall clock is changed.
        startMillis = SystemClock.uptimeMillis();
        // Only AbstractAgentTask has these hooks. Any other AgentTask just gets the timestamp.
        if (task instanceof AbstractAgentTask) {
            ((AbstractAgentTask) task).onPreExecute();
            ((AbstractAgentTask) task).onStart();
        }
    }

    void cancel() {
        cancelled = true;
        task.cancel();
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Started, with a timeout, and running longer than it.
     */
    boolean isOverdue() {
        long timeout = task.getTimeoutMillis();
        // For example, with a timeout of 5000 and a start at 10000, uptime 15001 gives 5001 >
        // 5000, so the agent is overdue. A timeout of 0 or less means the agent never becomes
        // overdue.
        return startMillis > 0 && timeout > 0 && SystemClock.uptimeMillis() - startMillis > timeout;
    }

    /**
     * Cancelled on an earlier sweep and still overdue.
     */
    boolean shouldGiveUp() {
        return cancelled && isOverdue();
    }

    QueueEntry getQueueEntry() {
        return queueEntry;
    }

    long getTimeToLive() {
        return timeToLive;
    }

    void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * The field attached is not volatile, so the increment and the read in toString share this
     * monitor.
     */
    synchronized void notifyAttached() {
        attached++;
    }

    @Override
    public synchronized String toString() {
        return "Agent{" + task.getAgentIdentifier() + ", requests=" + attached + ", cancelled=" + cancelled + "}";
    }
}
