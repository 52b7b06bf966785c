// Stand-in for the 1.8.9 game's entity renderer (a mixin target) (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_53593123 {
}
