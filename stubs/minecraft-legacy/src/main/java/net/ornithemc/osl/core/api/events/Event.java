// Stand-in for Ornithe OSL's event type (not on Maven Central): a real list of the registered listeners.
package net.ornithemc.osl.core.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /** The listeners in registration order, for the host to call. */
    public List<T> listeners() { return listeners; }
}
