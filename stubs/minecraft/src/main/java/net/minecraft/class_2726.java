// Stand-in for the host game's net.minecraft.class_2726 (EntitySetHeadYawS2CPacket): the stored fields.
package net.minecraft;

public record class_2726(int entityId, byte headYaw) implements class_2596<class_2602> {
    public class_2726(class_1297 entity, byte headYaw) { this(entity.method_5628(), headYaw); }
}
