// Stand-in for the host game's net.minecraft.class_1826 (SpawnEggItem): the egg of each entity type that has one.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1826 extends class_1792 {
    private static final Map<class_1299<?>, class_1826> EGGS = new ConcurrentHashMap<>();

    public class_1826(class_1299<?> type) { EGGS.put(type, this); }

    /** forEntity(type): null when the type has no egg. */
    public static class_1826 method_8019(class_1299<?> type) { return EGGS.get(type); }
}
