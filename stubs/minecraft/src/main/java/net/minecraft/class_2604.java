// Stand-in for the host game's net.minecraft.class_2604 (EntitySpawnS2CPacket): the stored fields.
package net.minecraft;

public record class_2604(int id, java.util.UUID uuid, double x, double y, double z, float pitch, float yaw, class_1299<?> type, int data,
        class_243 velocity, double headYaw) implements class_2596<class_2602> {
    /** getEntityId() / getUuid() / getEntityType() / getX() / getY() / getZ() */
    public int method_11167() { return id; }
    public java.util.UUID method_11164() { return uuid; }
    public class_1299<?> method_11169() { return type; }
    public double method_11175() { return x; }
    public double method_11174() { return y; }
    public double method_11176() { return z; }
}
