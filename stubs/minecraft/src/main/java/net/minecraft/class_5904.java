// Stand-in for the host game's net.minecraft.class_5904: only what the client code names; no game logic.
package net.minecraft;

/** TitleS2CPacket(text) */
public record class_5904(class_2561 comp_2281) {
}
