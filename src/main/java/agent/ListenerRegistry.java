/*
 * Tracks which request handles still listen to each identifier and evicts cached values for
 * identifiers left without listeners. Handles are held weakly, so a handle the caller drops
 * disappears once it is collected. purgeExpired gives each identifier with an empty list a
 * deadline of now plus timeout; add clears that deadline, and a later purge past it removes the
 * identifier's entry from the store.
 */
package agent;

import android.os.SystemClock;

import agent.cache.CacheStore;
import agent.handle.RequestHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ListenerRegistry {
    private final CacheStore store;
    /**
     * Key to weak handle references; each list is itself synchronized and is also locked
     * explicitly while iterated.
     */
    private final Map<String, List<WeakReference<RequestHandle>>> listeners = Collections.synchronizedMap(new HashMap<String, List<WeakReference<RequestHandle>>>());
    private final long timeout;
    /**
     * Identifier to the uptime deadline after which its cached value is removed from the store.
     */
    private final Map<String, Long> expiry;

    private long now() {
        // uptimeMillis stops during deep sleep, so deadlines stretch across it.
        return SystemClock.uptimeMillis();
    }

    public void remove(String key, RequestHandle listener) {
        List<WeakReference<RequestHandle>> listenerList = listeners.get(key);
        if (listenerList != null) {
            synchronized (listenerList) {
                Iterator<WeakReference<RequestHandle>> iterator = listenerList.iterator();
                while (iterator.hasNext()) {
                    WeakReference<RequestHandle> next = iterator.next();
                    RequestHandle handle = next.get();
                    // Cleared references are pruned in the same pass; a list emptied here stays in
                    // the map until purgeExpired.
                    if (handle == null || handle.equals(listener)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Example with timeout 30000: a purge at 1000 that finds an empty list sets a deadline of
     * 31000, and a purge at 40000 then removes the cached value, unless add ran for that key in
     * between.
     */
    public void purgeExpired() {
        long now = now();
        synchronized (expiry) {
            Iterator<String> iterator = expiry.keySet().iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                long expiryTime = expiry.get(next);
                if (now > expiryTime) {
                    store.remove(next);
                    iterator.remove();
                }
            }
        }

        // Deadlines are set only after the expiry pass, so an identifier emptied in this call is
        // never evicted in the same call.
        long newExpiry = now() + timeout;
        synchronized (listeners) {
            Iterator<String> iterator = listeners.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                List<WeakReference<RequestHandle>> listenerList = listeners.get(key);
                synchronized (listenerList) {
                    Iterator<WeakReference<RequestHandle>> listenerIterator = listenerList.iterator();
                    while (listenerIterator.hasNext()) {
                        WeakReference<RequestHandle> next = listenerIterator.next();
                        if (next.get() == null) {
                            listenerIterator.remove();
                        }
                    }

                    int size = listenerList.size();
                    if (size == 0) {
                        iterator.remove();
                        expiry.put(key, newExpiry);
                    }
                }
            }
        }
    }

    public void add(String key, RequestHandle listener) {
        synchronized (listeners) {
            // A new listener cancels any pending eviction for this key.
            expiry.remove(key);
            List<WeakReference<RequestHandle>> listenerList = listeners.get(key);
            if (listenerList == null) {
                listenerList = Collections.synchronizedList(new ArrayList<WeakReference<RequestHandle>>());
                listeners.put(key, listenerList);
            }
            listenerList.add(new WeakReference<RequestHandle>(listener));
        }
    }

    public ListenerRegistry(CacheStore store, long expiryTime) {
        this.store = store;
        this.expiry = Collections.synchronizedMap(new HashMap<String, Long>());
        this.timeout = expiryTime;
    }
}
