/*
 * Builds a PriorityScheduler. Each scheduled QueueEntry is wrapped in a Job, which is a FutureTask
 * ordered by PriorityComparator inside the pool's PriorityBlockingQueue. While a job waits, it is
 * also indexed by sequence number in queued. beforeExecute drops that index when a thread takes
 * the job, so postAt can only reprioritise jobs that have not started. currentTime hands out the
 * sequence numbers used in that index.
 */
package agent.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the Schedulers of an AgentManager: a thread pool that takes queued entries in priority
 * order (FIFO within a priority) and can raise an entry still waiting in the queue.
 */
public class ExecutorServices {

    public static ExecutorServicesBuilder newBuilder() {
        return new ExecutorServicesBuilder();
    }

    public static class ExecutorServicesBuilder {
        private String name = "ExecutorService";
        /**
         * No setter exists for this, so every scheduler built here has four threads.
         */
        private int threads = 4;

        public ExecutorServicesBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public Scheduler build() {
            return new PriorityScheduler(name, threads);
        }
    }

    /**
     * As a FutureTask, an exception from the entry is captured in the future and does not end the
     * worker thread.
     */
    private static class Job extends FutureTask<Void> implements Comparable<Job> {
        private static final PriorityComparator ORDER = new PriorityComparator();
        private final QueueEntry entry;

        Job(final QueueEntry entry) {
            super(new Runnable() {
                @Override
                public void run() {
                    // fire runs first, so whatever it triggers happens before the entry's runnable
                    // starts.
                    entry.fire();
                    entry.getRunnable().run();
                }
            }, null);
            this.entry = entry;
        }

        @Override
        public int compareTo(Job other) {
            // PriorityBlockingQueue with no comparator orders its elements by their natural
            // ordering. A queued element that is not Comparable would be rejected with a
            // ClassCastException.
            return ORDER.compare(entry, other.entry);
        }
    }

    private static class PriorityScheduler implements Scheduler {
        private final IdSequence ids = new IdSequence();
        private final ThreadPoolExecutor executor;
        /**
         * Holds jobs that have been submitted but not yet started. It is concurrent because both
         * callers and pool threads modify it.
         */
        private final Map<Long, Job> queued = new ConcurrentHashMap<>();

        PriorityScheduler(final String name, int threads) {
            final AtomicInteger count = new AtomicInteger();
            executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                    new PriorityBlockingQueue<Runnable>(), r -> {
                        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                        // Daemon threads do not keep the JVM alive.
                        thread.setDaemon(true);
                        return thread;
                    }) {
                @Override
                protected void beforeExecute(Thread thread, Runnable job) {
                    // The cast holds because the pool is only given Jobs. After this removal,
                    // postAt can no longer find a job that has started.
                    queued.remove(((Job) job).entry.getSequenceNumber());
                }
            };
            executor.allowCoreThreadTimeOut(true);
        }

        @Override
        public void schedule(QueueEntry... entries) {
            for (QueueEntry entry : entries) {
                Job job = new Job(entry);
                // The put happens before execute, so beforeExecute's remove cannot run before the
                // put and leave a stale entry behind.
                queued.put(entry.getSequenceNumber(), job);
                executor.execute(job);
            }
        }

        /**
         * The next sequence number: entries are numbered in the order they are made.
         */
        @Override
        public long currentTime() {
            return ids.nextId();
        }

        @Override
        public void postAt(long sequenceNumber, Priority priority) {
            Job job = queued.get(sequenceNumber);
            // remove succeeds only while the job is still waiting, so a job already taken by a
            // thread is never run twice. Re-executing it reinserts the job, because the queue does
            // not reorder an element in place when its priority changes.
            if (job != null && executor.getQueue().remove(job)) {
                job.entry.setPriority(priority);
                executor.execute(job);
            }
        }
    }
}
