// Stand-in for the 1.8.9 game's in-game HUD (a mixin target) (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_97866173 {
    /** Renders the in-game HUD; the stand-in draws nothing of its own. */
    public void m_94668477(float tickDelta) {}
}
