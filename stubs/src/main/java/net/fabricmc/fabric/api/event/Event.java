// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: a list of listeners that the
// stand-in host calls in the order they were registered.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: a copy of the listeners, so a listener may register others while it runs. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }

    /** Host side: drops every listener (per-screen events start empty on each init). */
    public void clear() {
        listeners.clear();
    }
}
