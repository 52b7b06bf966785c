// Stand-in for the host game's net.minecraft.class_5455: only what the client code names; no game logic.
package net.minecraft;

/** DynamicRegistryManager: the world's registries by key (the launcher or a test fills them). */
public class class_5455 {
    public final java.util.Map<class_2960, class_2378<?>> registries = new java.util.HashMap<>();

    /** getOrThrow(key) */
    @SuppressWarnings("unchecked")
    public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) {
        class_2378<?> registry = registries.get(key.method_29177());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (class_2378<T>) registry;
    }
}
