// Stand-in for the host game's net.minecraft.class_2689 (StateManager): the block's stored properties by name.
package net.minecraft;

public class class_2689<O, S> {
    /** The properties by name: stored, set by the launcher or a test. */
    public final java.util.Map<String, class_2769<?>> properties = new java.util.LinkedHashMap<>();

    /** getProperty(name) */
    public class_2769<?> method_11663(String name) { return properties.get(name); }
}
