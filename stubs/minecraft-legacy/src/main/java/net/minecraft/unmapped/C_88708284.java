// Stand-in for the 1.8.9 game's item stack (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_88708284 {
    public final String item;
    public final int maxDamage;
    public int damage;

    public C_88708284(String item, int maxDamage, int damage) { this.item = item; this.maxDamage = maxDamage; this.damage = damage; }

    public boolean m_47232453() { return maxDamage > 0; }
    public int m_74550539() { return maxDamage; }
    public int m_30227787() { return damage; }
}
