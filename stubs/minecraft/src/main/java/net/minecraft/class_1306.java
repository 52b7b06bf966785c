// Stand-in for the host game's net.minecraft.class_1306: only what the client code names; no game logic.
package net.minecraft;

/** Arm: LEFT, RIGHT */
public enum class_1306 {
    field_6182, field_6183
}
