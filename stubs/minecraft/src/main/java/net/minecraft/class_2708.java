// Stand-in for the host game's net.minecraft.class_2708 (PlayerPositionLookS2CPacket): the stored fields.
package net.minecraft;

public record class_2708(int teleportId, class_10182 change, java.util.Set<?> relatives) implements class_2596<class_2602> {
}
