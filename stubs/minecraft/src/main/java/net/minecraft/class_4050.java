// Stand-in for the host game's net.minecraft.class_4050: only what the client code names; no game logic.
package net.minecraft;

/** EntityPose: STANDING and the others the stand-in does not name */
public enum class_4050 {
    field_18076
}
