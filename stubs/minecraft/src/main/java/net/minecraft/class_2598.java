// Stand-in for the host game's net.minecraft.class_2598 (NetworkSide).
package net.minecraft;

public enum class_2598 {
    /** CLIENTBOUND, SERVERBOUND */
    field_11942, field_11941
}
