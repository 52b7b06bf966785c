// Stand-in for the 1.8.9 game's dynamic texture (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_66554568 {
    private final int[] pixels;
    public int uploads;

    public C_66554568(int w, int h) { pixels = new int[w * h]; }

    public int[] m_64648215() { return pixels; }
    public void m_43836065() { uploads++; }
}
