// Stand-in for the host game's net.minecraft.class_2371 (DefaultedList): a fixed-size list.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_2371<T> extends AbstractList<T> {
    private final List<T> items;

    private class_2371(List<T> items) { this.items = items; }

    /** ofSize(size, fill) */
    public static <T> class_2371<T> method_10213(int size, T fill) { return new class_2371<>(new ArrayList<>(Collections.nCopies(size, fill))); }

    @Override public T get(int i) { return items.get(i); }
    /**
     * Null is stored here; the game's list rejects a null element.
     */
    @Override public T set(int i, T value) { return items.set(i, value); }
    @Override public int size() { return items.size(); }
}
