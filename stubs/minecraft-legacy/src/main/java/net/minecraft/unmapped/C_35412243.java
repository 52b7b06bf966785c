// Stand-in for the 1.8.9 game's first-person item renderer (a mixin target) (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_35412243 {
    public void m_03415899(float tickDelta) {}
}
