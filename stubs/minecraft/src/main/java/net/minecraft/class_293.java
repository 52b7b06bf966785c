// Stand-in for the host game's net.minecraft.class_293: only what the client code names; no game logic.
package net.minecraft;

public class class_293 {
    /** DrawMode: LINES, QUADS */
    public enum class_5596 { field_27377, field_27380 }
}
