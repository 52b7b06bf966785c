// Stand-in for the 1.8.9 game's world renderer (a type the legacy code uses but never names).
package net.minecraft.client.unnamed;

public class WorldRenderer {
    public int reloads;

    /** Reloads the chunk renderers; the stand-in counts the calls. */
    public void m_12518137() { reloads++; }
}
