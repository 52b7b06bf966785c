// Stand-in for the host game's net.minecraft.class_2470: only what the client code names; no game logic.
package net.minecraft;

public class class_2470 {
    /** CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 */
    public static final class_2470 field_11463 = new class_2470();
    public static final class_2470 field_11464 = new class_2470();
    public static final class_2470 field_11465 = new class_2470();
}
