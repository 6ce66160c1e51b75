package agent.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * One Handler per looper id: "uiLooperId" is the main looper, any other id gets a looper thread of
 * its own, started when the id is first registered.
 */
public class HandlerStore {

    private static final String UI_LOOPER_ID = "uiLooperId";

    private final Map<String, Handler> handlers = new HashMap<>();

    public synchronized void register(String looperId) {
        if (handlers.containsKey(looperId)) {
            return;
        }
        Looper looper;
        if (UI_LOOPER_ID.equals(looperId)) {
            looper = Looper.getMainLooper();
        } else {
            HandlerThread thread = new HandlerThread(looperId);
            thread.start();
            looper = thread.getLooper();
        }
        handlers.put(looperId, new Handler(looper));
    }

    public synchronized Handler get(String looperId) {
        register(looperId);
        return handlers.get(looperId);
    }
}
