package agent.request;

import java.util.ArrayList;
import java.util.List;

import agent.handle.RequestHandle;
/**
 * The request handles of one owner, cancelled together when the owner goes away.
 */
public class ListenerSet {

    private final List<RequestHandle> handles = new ArrayList<>();

    public synchronized void add(RequestHandle handle) {
        handles.add(handle);
    }

    public synchronized void cancelAll() {
        for (RequestHandle handle : handles) {
            handle.cancel();
        }
        handles.clear();
    }
}
