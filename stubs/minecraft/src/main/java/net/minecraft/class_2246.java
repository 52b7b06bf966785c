// Stand-in for the host game's net.minecraft.class_2246 (Blocks): only the blocks the client code names.
package net.minecraft;

public class class_2246 {
    /** AIR */
    public static final class_2248 field_10124 = new class_2248();
    /** REDSTONE_BLOCK */
    public static final class_2248 field_10002 = new class_2248();

    /** WATER, LAVA */
    public static final class_2248 field_10382 = new class_2248();
    public static final class_2248 field_10164 = new class_2248();

    static {
        // The game registers every block under its id; the stand-in registers the ones it names.
        class_7923.field_41175.entries.put(class_2960.method_60656("air"), field_10124);
        class_7923.field_41175.entries.put(class_2960.method_60656("redstone_block"), field_10002);
        class_7923.field_41175.entries.put(class_2960.method_60656("water"), field_10382);
        class_7923.field_41175.entries.put(class_2960.method_60656("lava"), field_10164);
    }
}
