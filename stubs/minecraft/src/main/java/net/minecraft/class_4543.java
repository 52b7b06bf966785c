// Stand-in for the host game's net.minecraft.class_4543: only what the client code names; no game logic.
package net.minecraft;

public class class_4543 {
    /** seed: the hashed biome seed (stored, set by the launcher or a test). */
    public long field_20641;
}
