// Stand-in for the host game's net.minecraft.class_1113: only what the client code names; no game logic.
package net.minecraft;

public class class_1113 {
    /** AttenuationType: NONE, LINEAR */
    public enum class_1114 {
        field_5478, field_5476
    }

    /** shouldAlwaysPlay() */
    public boolean method_4785() { return false; }
}
