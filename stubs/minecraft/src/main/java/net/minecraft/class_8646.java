// Stand-in for the host game's net.minecraft.class_8646 (ScoreboardDisplaySlot): only what the client code names; no game logic.
package net.minecraft;

public enum class_8646 {
    /** LIST, SIDEBAR, BELOW_NAME */
    field_45155, field_45157, field_45158
}
