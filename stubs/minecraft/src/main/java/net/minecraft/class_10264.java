// Stand-in for the host game's net.minecraft.class_10264 (EntityPositionSyncS2CPacket): the stored fields.
package net.minecraft;

public record class_10264(int comp_3228, class_10182 comp_3229, boolean comp_3230) implements class_2596<class_2602> {
    /** create(entity) */
    public static class_10264 method_64558(class_1297 e) {
        return new class_10264(e.method_5628(), new class_10182(new class_243(e.x, e.y, e.z), class_243.field_1353, e.yaw, e.pitch), e.onGround);
    }
}
