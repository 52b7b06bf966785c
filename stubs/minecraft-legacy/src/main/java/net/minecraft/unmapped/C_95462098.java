// Stand-in for the 1.8.9 game's title screen (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_95462098 extends C_85740840 {
}
