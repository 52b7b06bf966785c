// Stand-in for the host game's net.minecraft.class_2724 (PlayerRespawnS2CPacket): the stored fields.
package net.minecraft;

public record class_2724(class_8589 comp_1728, byte comp_1729) implements class_2596<class_2602> {
}
