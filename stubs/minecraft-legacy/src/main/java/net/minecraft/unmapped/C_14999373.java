// Stand-in for the 1.8.9 game's GUI item lighting (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_14999373 {
    public static void m_28358909() {}
    public static void m_94129982() {}
}
