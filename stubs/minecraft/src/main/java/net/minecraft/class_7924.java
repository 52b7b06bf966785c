// Stand-in for the host game's net.minecraft.class_7924: only what the client code names; no game logic.
package net.minecraft;

public class class_7924 {
    /** ENCHANTMENT */
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.method_29179(null, class_2960.method_60656("enchantment"));
}
