// Stand-in for the host game's net.minecraft.class_1796 (ItemCooldownManager): item cooldown groups.
package net.minecraft;

public class class_1796 {
    /** Cooldown group of each item: stored, set by the launcher or a test. */
    public final java.util.Map<class_1792, class_2960> groups = new java.util.HashMap<>();

    /** getGroup(stack) */
    public class_2960 method_62836(class_1799 stack) { return groups.get(stack.method_7909()); }
}
