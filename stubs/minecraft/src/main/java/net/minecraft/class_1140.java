// Stand-in for the host game's net.minecraft.class_1140: only what the client code names; no game logic.
package net.minecraft;

public class class_1140 {
    /** PlayResult: STARTED, STARTED_SILENTLY, NOT_STARTED */
    public enum class_11518 {
        field_60954, field_60955, field_60956
    }
}
