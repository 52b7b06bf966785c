// Stand-in for the 1.8.9 game's Gui drawing helper (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import net.minecraft.client.main.DrawLog;

public class C_29058632 {
    public static void m_57734177(int x1, int y1, int x2, int y2, int color) { DrawLog.fill(x1, y1, x2, y2, color); }

    public static void m_83816474(int x, int y, float u, float v, int uw, int vh, int w, int h, float tw, float th) { DrawLog.texture(x, y, w, h); }
}
