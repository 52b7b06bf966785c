// Stand-in for the host game's net.minecraft.class_124: only what the client code names; no game logic.
package net.minecraft;

public enum class_124 {
    field_1051, field_1065, field_1079, field_1080
}
