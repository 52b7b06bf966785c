// Stand-in for the host game's net.minecraft.class_1268 (Hand).
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND, OFF_HAND */
    field_5808, field_5810
}
