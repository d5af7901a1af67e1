package com.ixtenix.talkingfriends.event;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's event bus: listeners are added per event id and each fired event is delivered, on the
 * firing thread, to the listeners of its id in the order they were added. A listener that throws
 * is logged and the others still get the event.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    /**
     * Every access is under this map's lock.
     */
    private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

    public static EventBus getInstance() {
        return instance;
    }

    public void addListener(int id, EventListener listener) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            if (list == null) {
                list = new ArrayList<EventListener>();
                listeners.put(id, list);
            }
            // A listener already added for the id is not added again (equals decides), so it never
            // gets one event twice.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeListener(int id, EventListener listener) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            if (list != null) {
                // Unknown ids and listeners are ignored; an emptied list stays in the map.
                list.remove(listener);
            }
        }
    }

    public void fireEvent(int id) {
        // Listeners get null as the data.
        fireEvent(id, null);
    }

    public void fireEvent(int id, Object data) {
        List<EventListener> copy;
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            if (list == null) {
                return;
            }
            // A snapshot taken under the lock and delivered outside it, so listeners may add or
            // remove listeners while handling; one removed during delivery still gets this event.
            copy = new ArrayList<EventListener>(list);
        }
        for (EventListener listener : copy) {
            try {
                listener.onEvent(id, data);
            } catch (RuntimeException e) {
                Logger.error("EventBus", "Listener %s failed on event %d", listener, id, e);
            }
        }
    }
}
