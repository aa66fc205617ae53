package measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google's measurement service API (not served by any registry): it keeps the logged
 * events in memory and hands each one to the listeners registered for its origin. With data
 * collection off it keeps and hands on nothing.
 */
public class AppMeasurementApi {
    public interface OnEventListener {
        void onEvent(int id, String origin, String name, Bundle params);
    }

    /** One logged event; its id is its place in the service's log. */
    public static final class Event {
        public final int id;
        public final String origin;
        public final String name;
        public final Bundle params;

        Event(int id, String origin, String name, Bundle params) {
            this.id = id;
            this.origin = origin;
            this.name = name;
            this.params = params;
        }
    }

    private final boolean dataCollectionEnabled;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, List<OnEventListener>> listeners = new HashMap<>();

    public AppMeasurementApi(boolean dataCollectionEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
    }

    public void logEvent(String origin, String name, Bundle params) {
        if (!dataCollectionEnabled) {
            return;
        }
        Event event;
        List<OnEventListener> receivers;
        synchronized (this) {
            event = new Event(events.size(), origin, name, new Bundle(params));
            events.add(event);
            List<OnEventListener> registered = listeners.get(origin);
            receivers = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        }
        for (OnEventListener receiver : receivers) {
            receiver.onEvent(event.id, event.origin, event.name, new Bundle(event.params));
        }
    }

    public synchronized void registerListener(String origin, OnEventListener listener) {
        List<OnEventListener> registered = listeners.get(origin);
        if (registered == null) {
            registered = new ArrayList<>();
            listeners.put(origin, registered);
        }
        registered.add(listener);
    }

    /** The events logged so far, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
