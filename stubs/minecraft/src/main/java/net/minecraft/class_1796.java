// Stand-in for the host game's net.minecraft.class_1796 (ItemCooldownManager): item cooldown groups.
package net.minecraft;

/**
 * Progress is stored per item and ignores tickDelta here; the game interpolates between cooldown
 * ticks.
 */
public class class_1796 {
    /** entries (cooldowns by group) and tick: stored, set by the launcher or a test. */
    private final java.util.Map<class_2960, Object> field_8024 = new java.util.HashMap<>();
    private int field_8025;
    /** Cooldown group of each item: stored, set by the launcher or a test. */
    public final java.util.Map<class_1792, class_2960> groups = new java.util.HashMap<>();

    /** getGroup(stack) */
    public class_2960 method_62836(class_1799 stack) { return groups.get(stack.method_7909()); }

    /** Cooldown progress by item: stored, set by the launcher or a test. */
    public final java.util.Map<class_1792, Float> progress = new java.util.HashMap<>();

    /** getCooldownProgress(stack, tickDelta) */
    public float method_7905(class_1799 stack, float tickDelta) { return progress.getOrDefault(stack.method_7909(), 0.0F); }
}
