// Stand-in for the host game's net.minecraft.class_2708 (PlayerPositionLookS2CPacket): the stored fields.
package net.minecraft;

public record class_2708(int teleportId, class_10182 change, java.util.Set<?> relatives) implements class_2596<class_2602> {
    @Override
    public class_9145<class_2708> method_65080() { return new class_9145<>(class_2598.field_11942, class_2960.method_60656("player_position")); }
}
