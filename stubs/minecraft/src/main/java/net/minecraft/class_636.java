// Stand-in for the host game's net.minecraft.class_636: only what the client code names; no game logic.
package net.minecraft;

/**
 * Only records requests. Unlike the game's manager, it sends no packets.
 */
public class class_636 {
    /** The slot clicks and creative stacks the client asked for: stored so a run can print them. */
    public final java.util.List<String> clicks = new java.util.ArrayList<>();

    /** clickSlot(syncId, slot, button, action, player) */
    public void method_2906(int syncId, int slot, int button, class_1713 action, class_1657 player) { clicks.add("slot " + slot + " " + button + " " + action); }

    /** clickCreativeStack(stack, slot) */
    public void method_2909(class_1799 stack, int slot) { clicks.add("creative " + slot); }

    /** The game mode asked for: stored. */
    public class_1934 gameMode;

    /** setGameMode(mode) */
    public void method_2907(class_1934 mode) { gameMode = mode; }

    /** currentBreakingProgress / currentBreakingPos / breakingBlock: stored, set by the launcher or a test. */
    public float field_3715;
    public class_2338 field_3714;
    public boolean field_3717;
}
