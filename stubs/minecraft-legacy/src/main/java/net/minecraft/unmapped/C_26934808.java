// Stand-in for the 1.8.9 game's potion type (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_26934808 {
    public static final C_26934808[] f_21633586 = new C_26934808[32];
    private final String key;

    public C_26934808(int id, String key) { this.key = key; f_21633586[id] = this; }

    public String m_14916878() { return key; }

    /** The remaining time as m:ss. */
    public static String m_87033912(C_30281404 effect) {
        int s = effect.duration / 20;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }
}
