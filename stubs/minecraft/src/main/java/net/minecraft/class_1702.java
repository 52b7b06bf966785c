// Stand-in for the host game's net.minecraft.class_1702 (HungerManager): the stored food level.
package net.minecraft;

public class class_1702 {
    public int foodLevel = 20;

    /** getFoodLevel() */
    public int method_7586() { return foodLevel; }
}
