// Stand-in for the 1.8.9 game's world settings (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_06007608 {
    public final long seed;
    public final C_36868821 gameMode;
    public final boolean structures, hardcore;
    public final C_61837504 type;

    public C_06007608(long seed, C_36868821 gameMode, boolean structures, boolean hardcore, C_61837504 type) {
        this.seed = seed; this.gameMode = gameMode; this.structures = structures; this.hardcore = hardcore; this.type = type;
    }

    public enum C_36868821 { f_11202516 }
}
