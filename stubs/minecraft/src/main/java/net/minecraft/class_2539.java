// Stand-in for the host game's net.minecraft.class_2539 (NetworkPhase): only the phases the client code names.
package net.minecraft;

public enum class_2539 {
    /** PLAY, CONFIGURATION */
    field_20591, field_45671
}
