// Stand-in for the host game's net.minecraft.class_1686 (PotionEntity): a thrown potion.
package net.minecraft;

public class class_1686 extends class_1297 {
    /** The thrown potion stack: stored, set by the launcher or a test. */
    public class_1799 stack = class_1799.field_8037;

    /** getStack() */
    public class_1799 method_7495() { return stack; }
}
