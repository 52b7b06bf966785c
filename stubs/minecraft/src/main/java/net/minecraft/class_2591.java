// Stand-in for the host game's net.minecraft.class_2591: only what the client code names; no game logic.
package net.minecraft;

public class class_2591<T> {
    /** The block entity types the code compares with. */
    public static final class_2591<class_2586> field_11890 = new class_2591<>();
    public static final class_2591<class_2586> field_11906 = new class_2591<>();
    public static final class_2591<class_2586> field_11911 = new class_2591<>();
    public static final class_2591<class_2586> field_40330 = new class_2591<>();
}
