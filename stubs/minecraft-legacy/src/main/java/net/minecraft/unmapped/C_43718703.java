// Stand-in for the 1.8.9 game's scaled resolution (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

/** The display size divided by the GUI scale {@link #scale} (the launcher may set it). */
public class C_43718703 {
    public static int scale = 2;
    private final int w, h;

    /**
     * Floors the division, unlike the game's own class, which rounds the scaled size up.
     */
    public C_43718703(Minecraft mc) { w = mc.f_31800787 / scale; h = mc.f_74192110 / scale; }

    public int m_39119333() { return w; }
    public int m_16103615() { return h; }
    public int m_51467571() { return scale; }
}
