/*
 * Waiting CacheRequests are kept per agent identifier. publishResult takes the whole list for a
 * key and passes each request to deliverResult, which posts the callback to the looper's Handler
 * or schedules it on the listener executor. removeListener cancels matching waiting or in-flight
 * requests, or records an early removal when it finds none. The shared collections are guarded by
 * this instance's monitor, and callbacks run outside it.
 */
package agent.request;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import agent.callback.Callback;
import agent.executor.Priority;
import agent.executor.QueueEntry;
import agent.executor.Scheduler;
import agent.handler.HandlerStore;
/**
 * Delivers each result on the looper its request's policy names; a request without a looper is
 * answered on the listener executor.
 */
public class DefaultRequestController implements RequestController {

    private final Scheduler listenerExecutor;
    private final HandlerStore handlers;
    /**
     * Lists can be left empty by removeListener, and cleanUp prunes those empty lists.
     */
    private final Map<String, List<CacheRequest>> requests = new HashMap<>();
    /**
     * Listeners removed before their request reached this controller (the cache lookup runs first),
     * so the request is dropped when it arrives. Weak keys: a listener that is never asked for again
     * goes with its owner.
     */
    private final Map<Callback, List<String>> removedEarly = new WeakHashMap<>();
    /** Results handed on and not yet run: a removal meanwhile cancels them, and is not early. */
    private final List<CacheRequest> delivering = new ArrayList<>();

    public DefaultRequestController(Scheduler listenerExecutor, HandlerStore handlers) {
        this.listenerExecutor = listenerExecutor;
        this.handlers = handlers;
    }

    @Override
    public synchronized <R, P> void addRequest(CacheRequest<R, P> request) {
        // A request that was removed early uses up its record and is dropped without being queued.
        if (wasRemoved(request)) {
            return;
        }
        List<CacheRequest> waiting = requests.get(request.getAgentIdentifier());
        if (waiting == null) {
            waiting = new ArrayList<>();
            requests.put(request.getAgentIdentifier(), waiting);
        }
        waiting.add(request);
    }

    @Override
    public <R, P> void deliverResult(final CacheRequest<R, P> request, final R result) {
        // The check and the add to delivering happen under one lock. After this, a removeListener
        // finds the request in delivering and cancels it.
        synchronized (this) {
            if (wasRemoved(request)) {
                return;
            }
            delivering.add(request);
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                synchronized (DefaultRequestController.this) {
                    // The request leaves delivering first. The isCancelled check that follows
                    // still sees any cancel made while the delivery waited to run.
                    delivering.remove(request);
                }
                if (!request.isCancelled()) {
                    request.getCallback().deliver(request.getAgentIdentifier(), result);
                }
            }
        };
        // HandleStore.get registers an unknown id, which starts a new looper thread the first time
        // that id is used.
        Handler handler = request.getLooperId() == null ? null : handlers.get(request.getLooperId());
        if (handler != null) {
            handler.post(delivery);
        } else {
            listenerExecutor.schedule(new QueueEntry(listenerExecutor.currentTime(), delivery, 0, Priority.NORMAL));
        }
    }

    @Override
    public <R> void publishResult(String key, R result) {
        List<CacheRequest> waiting;
        synchronized (this) {
            // The list is taken out under the lock, so each waiting request gets this result at
            // most once. deliverResult takes the lock again for each request.
            waiting = requests.remove(key);
        }
        if (waiting != null) {
            for (CacheRequest request : waiting) {
                deliverResult(request, result);
            }
        }
    }

    @Override
    public synchronized void removeListener(String key, Callback listener) {
        boolean found = false;
        List<CacheRequest> waiting = requests.get(key);
        if (waiting != null) {
            for (Iterator<CacheRequest> iterator = waiting.iterator(); iterator.hasNext(); ) {
                CacheRequest request = iterator.next();
                // Listeners are matched by identity, not by equals.
                if (request.getCallback() == listener) {
                    request.cancel();
                    iterator.remove();
                    found = true;
                }
            }
        }
        for (CacheRequest request : delivering) {
            // delivering holds requests for every key, so the key is checked as well.
            if (request.getCallback() == listener && request.getAgentIdentifier().equals(key)) {
                request.cancel();
                found = true;
            }
        }
        // For example, if listener L is removed for "k" before its request arrives, removedEarly
        // becomes {L: ["k"]}. A later request from L for "k" then empties that list, removes L,
        // and is cancelled and dropped.
        if (!found) {
            List<String> keys = removedEarly.get(listener);
            if (keys == null) {
                keys = new ArrayList<>();
                removedEarly.put(listener, keys);
            }
            keys.add(key);
        }
    }

    private boolean wasRemoved(CacheRequest request) {
        List<String> keys = removedEarly.get(request.getCallback());
        // List.remove drops one occurrence per call, so two early removals of the same key drop
        // two requests.
        if (keys == null || !keys.remove(request.getAgentIdentifier())) {
            return request.isCancelled();
        }
        if (keys.isEmpty()) {
            removedEarly.remove(request.getCallback());
        }
        request.cancel();
        return true;
    }

    @Override
    public synchronized void cleanUp() {
        // Only empty lists are removed. Non-empty lists are kept until publishResult takes them.
        for (Iterator<List<CacheRequest>> iterator = requests.values().iterator(); iterator.hasNext(); ) {
            if (iterator.next().isEmpty()) {
                iterator.remove();
            }
        }
    }
}
