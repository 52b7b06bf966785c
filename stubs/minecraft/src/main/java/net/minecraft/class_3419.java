// Stand-in for the host game's net.minecraft.class_3419: only what the client code names; no game logic.
package net.minecraft;

public enum class_3419 {
    /** MUSIC, RECORDS, PLAYERS */
    field_15253, field_15247, field_15248
}
