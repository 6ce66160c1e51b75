/*
 * One static daemon scheduler thread serves every FixedThrottle. beat records the time, and if no
 * tick is scheduled it activates the listeners and starts ticking. A tick within idleMillis of the
 * last beat does nothing. After that, each tick deactivates the listeners and cancels itself
 * unless one of them reports work, so the next beat starts the cycle again.
 */
package agent.lifecycle;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A heartbeat that activates its listeners on the first beat, checks every tickMillis, and once no
 * beat came for idleMillis deactivates them; it stops when none of them is busy.
 */
public class FixedThrottle implements Heartbeat {

    /**
     * Because this is shared, one slow tick delays the ticks of every other instance.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "FixedThrottle");
        thread.setDaemon(true);
        return thread;
    });

    private final long idleMillis;
    private final int tickMillis;
    /**
     * Copy-on-write lets register run while beat or tick iterate on other threads.
     */
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This is written by beat on the caller's thread and read by tick on the timer thread.
     */
    private volatile long lastBeat;
    private ScheduledFuture<?> ticking;

    public FixedThrottle(long idleMillis, int tickMillis) {
        this.idleMillis = idleMillis;
        this.tickMillis = tickMillis;
    }

    @Override
    public void register(LifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void beat() {
        // This is written before the lock, so every beat refreshes the idle clock even when
        // ticking is already scheduled.
        lastBeat = SystemClock.uptimeMillis();
        synchronized (this) {
            if (ticking != null) {
                return;
            }
            for (LifecycleListener listener : listeners) {
                listener.onActivate();
            }
            // With a fixed delay, each tick is timed from the end of the previous one. For
            // example, with tickMillis 1000, idleMillis 5000 and a last beat at 0, ticks up to
            // 5000 return early, and the first tick after 5000 deactivates the listeners.
            ticking = TIMER.scheduleWithFixedDelay(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void ensureRunning() {
        beat();
    }

    private void tick() {
        if (SystemClock.uptimeMillis() - lastBeat <= idleMillis) {
            return;
        }
        boolean busy = false;
        for (LifecycleListener listener : listeners) {
            listener.onDeactivate();
            // While any listener reports work, every later tick calls onDeactivate on each
            // listener again.
            busy |= listener.hasActiveAgents() || listener.isEmpty();
        }
        synchronized (this) {
            if (!busy && ticking != null) {
                // cancel(false) does not interrupt a tick that is running. Resetting ticking to
                // null lets the next beat activate the listeners again.
                ticking.cancel(false);
                ticking = null;
            }
        }
    }
}
