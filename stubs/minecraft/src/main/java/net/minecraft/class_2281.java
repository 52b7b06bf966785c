// Stand-in for the host game's net.minecraft.class_2281: only what the client code names; no game logic.
package net.minecraft;

/**
 * getFacing here returns FACING as stored; the game turns it a quarter turn either way, by chest
 * type.
 */
public class class_2281 extends class_2248 {
    /** CHEST_TYPE */
    public static final class_2769<class_2745> field_10770 = new class_2769<>("type", java.util.List.of(class_2745.values()));
    /** FACING */
    public static final class_2769<class_2350> FACING = new class_2769<>("facing", java.util.List.of(class_2350.values()));

    /** getFacing(state): the way the chest's other half lies. */
    public static class_2350 method_9758(class_2680 state) { return state.method_11654(FACING); }
}
