// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Pair: two stored values.
package com.mojang.datafixers.util;

/**
 * Lacks the library Pair's equals and hashCode.
 */
public class Pair<T, U> {
    private final T first;
    private final U second;

    public Pair(T first, U second) {
        this.first = first;
        this.second = second;
    }

    public static <T, U> Pair<T, U> of(T first, U second) { return new Pair<>(first, second); }

    public T getFirst() { return first; }

    public U getSecond() { return second; }
}
