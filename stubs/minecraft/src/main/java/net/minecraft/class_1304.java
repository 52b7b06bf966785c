// Stand-in for the host game's net.minecraft.class_1304: only what the client code names; no game logic.
package net.minecraft;

public enum class_1304 {
    /** HEAD, CHEST, LEGS, FEET, MAINHAND, OFFHAND */
    field_6169, field_6174, field_6172, field_6166, field_6173, field_6171
}
