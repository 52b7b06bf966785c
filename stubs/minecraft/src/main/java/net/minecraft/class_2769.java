// Stand-in for the host game's net.minecraft.class_2769: only what the client code names; no game logic.
package net.minecraft;

public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final java.util.List<T> values;

    /** A property with its name and allowed values (the launcher or a test makes them). */
    public class_2769(String name, java.util.List<T> values) {
        this.name = name;
        this.values = java.util.List.copyOf(values);
    }

    /** getName() */
    public String method_11899() { return name; }

    /** name(value): the value's text. */
    public String method_11901(T value) { return String.valueOf(value); }

    /** parse(text): the allowed value with that text. */
    public java.util.Optional<T> method_11900(String text) {
        for (T v : values) if (method_11901(v).equals(text)) return java.util.Optional.of(v);
        return java.util.Optional.empty();
    }
}
