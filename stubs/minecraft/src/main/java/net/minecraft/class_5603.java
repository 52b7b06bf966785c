// Stand-in for the host game's net.minecraft.class_5603: only what the client code names; no game logic.
package net.minecraft;

/** ModelTransform: a pivot and a rotation. */
public final class class_5603 {
    final float x, y, z, pitch, yaw, roll;

    private class_5603(float x, float y, float z, float pitch, float yaw, float roll) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /** origin(x, y, z) */
    public static class_5603 method_32090(float x, float y, float z) { return new class_5603(x, y, z, 0, 0, 0); }
}
