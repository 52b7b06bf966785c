// Stand-in for the host game's net.minecraft.class_5889 (WorldBorderInitializeS2CPacket): the stored border.
package net.minecraft;

public record class_5889(class_2784 border) implements class_2596<class_2602> {
}
