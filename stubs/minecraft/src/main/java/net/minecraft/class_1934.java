// Stand-in for the host game's net.minecraft.class_1934 (GameMode): only the modes the client code names.
package net.minecraft;

public enum class_1934 {
    /** SURVIVAL, SPECTATOR */
    field_9215, field_9219
}
