// Stand-in for the 1.8.9 game's screen base (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

public class C_85740840 extends C_29058632 {
    public Minecraft f_78495264;
    public C_23014920 f_11884601;
    public int f_05230747, f_07021018;

    public void m_93956703(int mouseX, int mouseY, float tickDelta) {}

    public boolean m_94022149() { return true; }

    protected void m_23755539(int mouseX, int mouseY, int button) {}

    protected void m_52921597(int mouseX, int mouseY, int button, long duration) {}

    protected void m_47537840(int mouseX, int mouseY, int button) {}

    public void m_29921564() {}

    /** Escape closes the screen, as the game's screen does. */
    protected void m_29116903(char chr, int key) { if (key == 1) f_78495264.m_52715402(null); }

    public void m_47002234() {}

    /** Host entry points the launcher calls to deliver input to the open screen. */
    public void click(int x, int y, int button) { m_23755539(x, y, button); }
    public void drag(int x, int y, int button) { m_52921597(x, y, button, 0L); }
    public void release(int x, int y, int button) { m_47537840(x, y, button); }
    public void key(char chr, int key) { m_29116903(chr, key); }
}
