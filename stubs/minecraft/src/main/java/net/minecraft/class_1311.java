// Stand-in for the host game's net.minecraft.class_1311 (SpawnGroup).
package net.minecraft;

public enum class_1311 {
    /** MONSTER, CREATURE, MISC */
    field_6302, field_6294, field_17715
}
