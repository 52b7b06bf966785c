// Stand-in for the host game's net.minecraft.class_3468 (Stats): the stat types the client names.
package net.minecraft;

/**
 * Each stat type here is a bare new object, unlike the game, whose Stats registers every type in
 * the stat-type registry.
 */
public class class_3468 {
    public static final class_3448<class_2960> field_15419 = new class_3448<>();
    public static final class_3448<class_2248> field_15427 = new class_3448<>();
    public static final class_3448<class_1792> field_15370 = new class_3448<>();
    public static final class_3448<class_1792> field_15372 = new class_3448<>();
    public static final class_3448<class_1792> field_15383 = new class_3448<>();
    public static final class_3448<class_1792> field_15392 = new class_3448<>();
    public static final class_3448<class_1792> field_15405 = new class_3448<>();
    public static final class_3448<class_1299<?>> field_15403 = new class_3448<>();
    public static final class_3448<class_1299<?>> field_15411 = new class_3448<>();
}
