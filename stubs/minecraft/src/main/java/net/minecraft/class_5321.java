// Stand-in for the host game's net.minecraft.class_5321: only what the client code names; no game logic.
package net.minecraft;

public class class_5321<T> {
    private final class_2960 value;

    /**
     * Holds only the id; Minecraft's keys hold the registry too.
     */
    private class_5321(class_2960 value) { this.value = value; }

    /** of(registry, id): the stand-in keeps only the id. */
    public static <T> class_5321<T> method_29179(class_5321<?> registry, class_2960 id) { return new class_5321<>(id); }

    /** getValue() */
    public class_2960 method_29177() { return value; }

    @Override
    public String toString() { return "ResourceKey[" + value + "]"; }
}
