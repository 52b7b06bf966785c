// Stand-in for the 1.8.9 game's world type (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_61837504 {
    public static final C_61837504 f_74160535 = new C_61837504();
}
