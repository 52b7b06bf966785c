// Stand-in for the host game's net.minecraft.class_8913 (UpdateTickRateS2CPacket): the stored fields.
package net.minecraft;

public record class_8913(float tickRate, boolean frozen) implements class_2596<class_2602> {
}
