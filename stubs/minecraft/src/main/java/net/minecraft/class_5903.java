// Stand-in for the host game's net.minecraft.class_5903: only what the client code names; no game logic.
package net.minecraft;

/** SubtitleS2CPacket(text) */
public record class_5903(class_2561 comp_2280) {
}
