// Stand-in for the host game's net.minecraft.class_3469 (StatHandler): the counts the server last sent.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3469 {
    public final Map<class_3445<?>, Integer> values = new ConcurrentHashMap<>();

    /** getStat(stat) */
    public int method_15025(class_3445<?> stat) { return values.getOrDefault(stat, 0); }

    /** getStat(type, value) */
    public <T> int method_15024(class_3448<T> type, T value) { return method_15025(type.method_14956(value)); }
}
