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
}
