// Stand-in for the 1.8.9 game's player tab list (a mixin target) (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_16311865 {
    public String m_63541474(C_97147141 entry) { return entry.m_15269411().getName(); }
}
