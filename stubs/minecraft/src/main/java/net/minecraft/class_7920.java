// Stand-in for the host game's net.minecraft.class_7920: only what the client code names; no game logic.
package net.minecraft;

public enum class_7920 {
    /** SLIM, WIDE */
    field_41122, field_41123
}
