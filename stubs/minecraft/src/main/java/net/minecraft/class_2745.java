// Stand-in for the host game's net.minecraft.class_2745: only what the client code names; no game logic.
package net.minecraft;

public enum class_2745 {
    /** SINGLE, LEFT, RIGHT */
    field_12569, field_12574, field_12571
}
