// Stand-in for the host game's net.minecraft.class_2744 (EntityEquipmentUpdateS2CPacket): the stored fields.
package net.minecraft;

public record class_2744(int entityId, java.util.List<com.mojang.datafixers.util.Pair<class_1304, class_1799>> equipment) implements class_2596<class_2602> {
}
