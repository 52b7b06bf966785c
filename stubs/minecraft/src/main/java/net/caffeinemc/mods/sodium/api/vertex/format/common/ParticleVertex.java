// Stand-in for the host game's net.caffeinemc.mods.sodium.api.vertex.format.common.ParticleVertex: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.api.vertex.format.common;

public class ParticleVertex {
    /** The vertex format (an opaque handle in the stand-in). */
    public static final Object FORMAT = new Object();
    /** How many vertices put() was asked to write (the stand-in writes no memory). */
    public static int written;

    public static void put(long ptr, float x, float y, float z, float u, float v, int color, int light) { written++; }
}
