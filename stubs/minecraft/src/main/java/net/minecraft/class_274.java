// Stand-in for the host game's net.minecraft.class_274: only what the client code names; no game logic.
package net.minecraft;

public class class_274 {
    /** RenderType: INTEGER, HEARTS */
    public enum class_275 {
        field_1472, field_1471
    }
}
