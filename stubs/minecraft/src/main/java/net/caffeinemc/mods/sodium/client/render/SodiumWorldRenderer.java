// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render;

public class SodiumWorldRenderer {

    /** The renderer (null without Sodium) and what isBoxVisible answers: stored, set by a test. */
    public static SodiumWorldRenderer instance;
    public boolean boxVisible = true;
    public static SodiumWorldRenderer instanceNullable() { return instance; }
    /**
     * The box is ignored here; Sodium tests it against the visible sections.
     */
    public boolean isBoxVisible(double x1, double y1, double z1, double x2, double y2, double z2) { return boxVisible; }
}
