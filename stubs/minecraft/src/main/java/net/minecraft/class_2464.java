// Stand-in for the host game's net.minecraft.class_2464: only what the client code names; no game logic.
package net.minecraft;

/** BlockRenderType: INVISIBLE, MODEL */
public enum class_2464 {
    field_11455, field_11458
}
