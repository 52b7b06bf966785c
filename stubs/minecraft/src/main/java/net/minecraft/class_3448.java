// Stand-in for the host game's net.minecraft.class_3448 (StatType): one stat per value, made on first use.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3448<T> {
    private final Map<T, class_3445<T>> stats = new ConcurrentHashMap<>();

    /** getOrCreateStat(value) */
    public class_3445<T> method_14956(T value) { return stats.computeIfAbsent(value, v -> new class_3445<>(this, v)); }
}
