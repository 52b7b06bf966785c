// Stand-in for the host game's net.minecraft.class_2923: only what the client code names; no game logic.
package net.minecraft;

/** PingResultS2CPacket(startTime) */
public record class_2923(long comp_2201) {
}
