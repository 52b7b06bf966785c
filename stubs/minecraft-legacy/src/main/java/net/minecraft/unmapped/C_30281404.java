// Stand-in for the 1.8.9 game's status effect instance (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_30281404 {
    private final int id, amplifier;
    public int duration;

    public C_30281404(int id, int duration, int amplifier) { this.id = id; this.duration = duration; this.amplifier = amplifier; }

    public int m_18765928() { return id; }
    public int m_93377630() { return amplifier; }
}
