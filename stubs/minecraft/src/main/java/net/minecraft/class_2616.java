// Stand-in for the host game's net.minecraft.class_2616 (EntityAnimationS2CPacket): the stored fields.
package net.minecraft;

public record class_2616(int entityId, int animation) implements class_2596<class_2602> {
    public class_2616(class_1297 entity, int animation) { this(entity.method_5628(), animation); }
}
