// Stand-in for the host game's net.caffeinemc.mods.sodium.api.util.ColorARGB: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.api.util;

public class ColorARGB {
    /** ARGB to ABGR: red and blue swap places. */
    public static int toABGR(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF; }
}
