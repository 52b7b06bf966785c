// Stand-in for the host game's net.minecraft.class_4184 (Camera): a stored position and rotation.
package net.minecraft;

public class class_4184 {
    public class_243 pos = new class_243(0, 0, 0);
    public float yaw;
    public float pitch;
    public org.joml.Quaternionf rotation = new org.joml.Quaternionf();

    /** getPos() (the older name of getCameraPos) */
    public class_243 method_19326() { return pos; }

    /** getRotation() */
    public org.joml.Quaternionf method_23767() { return rotation; }

    /** getCameraPos() */
    public class_243 method_71156() { return pos; }

    /** getYaw() */
    public float method_19330() { return yaw; }

    /** getPitch() */
    public float method_19329() { return pitch; }
}
