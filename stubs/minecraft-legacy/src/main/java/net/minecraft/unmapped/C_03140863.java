// Stand-in for the 1.8.9 game's game renderer (a mixin target) (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_03140863 {
    /** The field of view the game computes for this frame, taken from the launcher's setting. */
    public float fov = 70f;

    public float m_68068742(float tickDelta, boolean useFovSetting) { return fov; }
}
