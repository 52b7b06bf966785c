// Stand-in for Fabric API's event: a real listener list; invoker() calls every registered listener in order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;
import net.minecraft.class_2960;

public final class Event<T> {
    /** The phase a listener registered without one goes to. */
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    private final Class<T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private T invoker;
    private final java.util.Map<class_2960, java.util.List<T>> phases = new java.util.LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Event(Class<T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners);
    }

    public T invoker() { return invoker; }

    public void register(T listener) { register(DEFAULT_PHASE, listener); }

    /** Registers a listener in a phase; phases run in the order addPhaseOrdering gives (else first-used first). */
    public synchronized void register(class_2960 phase, T listener) {
        phases.computeIfAbsent(phase, p -> new java.util.ArrayList<>()).add(listener);
        rebuild();
    }

    /** The listeners of the first phase run before those of the second. */
    public synchronized void addPhaseOrdering(class_2960 firstPhase, class_2960 secondPhase) {
        // Moves the second phase just after the first, dropping earlier orderings; Fabric instead
        // sorts phases by every ordering given.
        phases.computeIfAbsent(firstPhase, p -> new java.util.ArrayList<>());
        java.util.List<T> second = phases.remove(secondPhase);
        java.util.Map<class_2960, java.util.List<T>> reordered = new java.util.LinkedHashMap<>();
        for (var e : phases.entrySet()) {
            reordered.put(e.getKey(), e.getValue());
            if (e.getKey().equals(firstPhase)) reordered.put(secondPhase, second == null ? new java.util.ArrayList<>() : second);
        }
        phases.clear();
        phases.putAll(reordered);
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        java.util.List<T> all = new java.util.ArrayList<>();
        phases.values().forEach(all::addAll);
        listeners = all.toArray((T[]) Array.newInstance(type, 0));
        invoker = invokerFactory.apply(listeners);
    }
}
