// Stand-in for the host game's net.minecraft.class_2378 (Registry): values stored by id.
package net.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> implements Iterable<T> {
    /** The entries by id, in registration order: the launcher or a test registers them. */
    public final Map<class_2960, T> entries = new LinkedHashMap<>();

    /** getId(value): null when the value is not registered. */
    public class_2960 method_10221(T value) {
        for (Map.Entry<class_2960, T> e : entries.entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }

    /** get(id): null when nothing is registered under the id. */
    public T method_63535(class_2960 id) { return entries.get(id); }

    /** getEntry(value) */
    public class_6880<T> method_47983(T value) { return new class_6880<>(value); }

    @Override
    public Iterator<T> iterator() { return entries.values().iterator(); }

    /** containsId(id) */
    public boolean method_10250(class_2960 id) { return entries.containsKey(id); }

    /** getIds() */
    public java.util.Set<class_2960> method_10235() { return entries.keySet(); }

    /** streamEntries() */
    public java.util.stream.Stream<class_6880.class_6883<T>> method_42017() {
        return entries.entrySet().stream().map(e -> new class_6880.class_6883<>(e.getValue(), e.getKey().toString()));
    }

    /** getEntry(id) */
    public java.util.Optional<class_6880.class_6883<T>> method_10223(class_2960 id) {
        T value = entries.get(id);
        return value == null ? java.util.Optional.empty() : java.util.Optional.of(new class_6880.class_6883<>(value, id.toString()));
    }
}
