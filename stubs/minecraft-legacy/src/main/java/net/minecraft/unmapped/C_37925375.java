// Stand-in for the 1.8.9 game's GL state manager (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_37925375 {
    public static void m_94088189() {}
    public static void m_33736929() {}
    public static void m_64365553(float r, float g, float b, float a) {}
    public static void m_55656894(int srcRgb, int dstRgb, int srcA, int dstA) {}
    public static void m_55305366() {}
    public static void m_23590488() {}
}
