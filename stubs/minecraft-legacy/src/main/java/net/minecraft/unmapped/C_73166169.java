// Stand-in for the 1.8.9 game's scoreboard (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_73166169 {
}
