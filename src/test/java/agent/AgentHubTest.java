/*
 * Tests AgentHub under Robolectric using LengthTask, which counts its runs, can block on a latch
 * and then delivers the length of its key string. Results reach callbacks through the main looper,
 * so the await helper idles the looper and sleeps until a value appears or about five seconds
 * pass. The tests cover delivery on the main thread and serving a cached result without a rerun.
 * They also cover attaching a new owner to a running request by cache key, dropping callbacks of
 * an owner passed to setDefaultTag, and cancelling a handle whose result is already posted.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import agent.callback.SimpleCallback;
import agent.handle.RequestHandle;
import agent.registry.AgentHub;
import agent.task.AbstractAgentTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgentHubTest {

    /** Reports its key's length through one of the sink spellings tasks use; counts its runs. */
    static class LengthTask extends AbstractAgentTask<Integer, Void> {
        final String key;
        final AtomicInteger runs;
        /**
         * A latch with count 0 lets run deliver at once. A count of 1 holds the task on its worker
         * thread until the test counts down, for at most 5 seconds.
         */
        final CountDownLatch gate;

        LengthTask(String key, AtomicInteger runs, CountDownLatch gate) {
            this.key = key;
            this.runs = runs;
            this.gate = gate;
        }

        @Override
        public String getTaskKey() {
            return "length:" + key;
        }

        @Override
        public void run() {
            runs.incrementAndGet();
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The delivered value is the key's length: "cached" gives 6.
            getCallback().deliver(getTaskKey(), key.length());
        }

        @Override
        public void cancel() {
        }
    }

    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        // At most 500 rounds of 10 ms. It returns null if nothing arrived, and the caller's
        // assertion then reports that.
        for (int i = 0; i < 500 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }

    /**
     * Records the thread of the last callback made through into; it is shared by every such
     * callback.
     */
    private static AtomicReference<Thread> thread = new AtomicReference<>();

    private static SimpleCallback<Integer, Void> into(final AtomicReference<Integer> value) {
        return new SimpleCallback<Integer, Void>() {
            @Override
            public void onCompletion(String key, Integer result) {
                thread.set(Thread.currentThread());
                value.set(result);
            }
        };
    }

    @Test
    public void resultReachesCallbackOnMainLooper() throws Exception {
        AtomicReference<Integer> value = new AtomicReference<>();
        // "main" has 4 characters, and the zero-count latch lets the task finish at once.
        AgentHub.prepareWithTag(this, new LengthTask("main", new AtomicInteger(), new CountDownLatch(0)))
                .onSuccess(into(value)).build();
        assertEquals(Integer.valueOf(4), await(value));
        // The callback must run on the main looper's thread, not on the worker that ran the task.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void cachedResultIsServedWithinMaxAgeWithoutRerun() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        AtomicReference<Integer> first = new AtomicReference<>();
        AgentHub.prepareWithTag(this, new LengthTask("cached", runs, new CountDownLatch(0)))
                .setCacheable(true).setMaxAgeMillis(60000).onSuccess(into(first)).build();
        assertEquals(Integer.valueOf(6), await(first));

        AtomicReference<Integer> second = new AtomicReference<>();
        AgentHub.prepareWithTag(this, new LengthTask("cached", runs, new CountDownLatch(0)))
                .setCacheable(true).setMaxAgeMillis(60000).onSuccess(into(second)).build();
        assertEquals(Integer.valueOf(6), await(second));
        // Only one run: the second request with the same task key was answered from the cache
        // within the 60-second max age.
        assertEquals(1, runs.get());

        // Without caching the task runs again.
        AtomicReference<Integer> third = new AtomicReference<>();
        AgentHub.prepareWithTag(this, new LengthTask("cached", runs, new CountDownLatch(0)))
                .onSuccess(into(third)).build();
        assertEquals(Integer.valueOf(6), await(third));
        // A request without setCacheable runs the task again even though a fresh cached result
        // exists.
        assertEquals(2, runs.get());
    }

    @Test
    public void storedKeyReattachesARecreatedOwner() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        Object oldOwner = new Object();
        AtomicReference<Integer> lost = new AtomicReference<>();
        AgentHub.prepareWithTag(oldOwner, new LengthTask("again", runs, gate))
                .setCacheable(true).setMaxAgeMillis(60000).setCacheKey("login").onSuccess(into(lost)).build();
        // The old owner is passed to setDefaultTag while its task is still blocked on the gate.
        AgentHub.setDefaultTag(oldOwner);
        // Waits until the task has started, so the lookup below finds a request in progress.
        for (int i = 0; i < 500 && runs.get() == 0; i++) {
            Thread.sleep(10);
        }

        AtomicReference<Integer> value = new AtomicReference<>();
        Object newOwner = new Object();
        // A non-null return means the new owner was attached to the running request through the
        // cache key "login".
        assertTrue(AgentHub.getCachedResult(newOwner, "login", into(value)) != null);
        gate.countDown();
        assertEquals(Integer.valueOf(5), await(value));
        // The old owner's callback stays empty because it was dropped before the result arrived.
        assertNull(lost.get());

        AgentHub.setDefaultKey("login");
        // After setDefaultKey, the "login" key no longer gives the new owner a request.
        assertNull(AgentHub.getCachedResult(newOwner, "login", into(value)));
    }

    @Test
    public void ownerCallbacksAreDroppedAfterSetDefaultTag() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        Object owner = new Object();
        AtomicReference<Integer> dropped = new AtomicReference<>();
        AgentHub.prepareWithTag(owner, new LengthTask("dropped", runs, gate)).onSuccess(into(dropped)).build();

        AtomicReference<Integer> kept = new AtomicReference<>();
        AgentHub.prepareWithTag(this, new LengthTask("kept", runs, new CountDownLatch(0))).onSuccess(into(kept)).build();

        // The owner's task is still blocked on its gate here, so its result arrives only after the
        // owner has been dropped.
        AgentHub.setDefaultTag(owner);
        gate.countDown();
        assertEquals(Integer.valueOf(4), await(kept));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Both tasks ran; only delivery to the dropped owner was held back.
        assertEquals(2, runs.get());
        assertFalse(dropped.get() != null);
    }

    @Test
    public void handleCancelledWhileItsResultIsPostedDropsThatResultButNotTheNextRequest() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        AtomicReference<Integer> value = new AtomicReference<>();
        SimpleCallback<Integer, Void> listener = into(value);
        RequestHandle handle = AgentHub.prepareWithTag(this, new LengthTask("posted", runs, new CountDownLatch(0)))
                .onSuccess(listener).build();
        for (int i = 0; i < 500 && runs.get() == 0; i++) {
            Thread.sleep(10);
        }
        // The result is posted to the main looper, which has not run it yet.
        Thread.sleep(200);
        // The cancel happens after the result was posted but before the looper ran it, so the
        // posted delivery must see the cancel and skip.
        handle.cancel();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(value.get());

        // Same listener and same task key: a new request after the cancel still delivers, so the
        // cancel did not carry over to the key or the listener.
        AgentHub.prepareWithTag(this, new LengthTask("posted", runs, new CountDownLatch(0)))
                .onSuccess(listener).build();
        assertEquals(Integer.valueOf(6), await(value));
    }
}
