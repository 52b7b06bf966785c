// Stand-in for the host game's net.minecraft.class_4184 (Camera): a stored position and rotation.
package net.minecraft;

public class class_4184 {
    public class_243 pos = new class_243(0, 0, 0);
    public float yaw;
    public float pitch;
    public org.joml.Quaternionf rotation = new org.joml.Quaternionf();
    /** The fields as the game names them: pitch, yaw (kept equal to pitch/yaw by setRotation), focused entity,
     *  last and current eye height; stored, set by the launcher or a test. */
    private float field_18717, field_18718;
    private class_1297 field_18711;
    private float field_18721, field_18722;

    /** setRotation(yaw, pitch) */
    protected void method_19325(float yaw, float pitch) { this.yaw = field_18718 = yaw; this.pitch = field_18717 = pitch; }

    /** setPos(x, y, z) */
    protected void method_19327(double x, double y, double z) { pos = new class_243(x, y, z); }

    /** update(area, focusedEntity, thirdPerson, inverseView, tickProgress): the stand-in keeps its stored position and
     *  only remembers the focused entity. */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickProgress) { field_18711 = focusedEntity; }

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

    /** The view's forward, up and left vectors: stored, set by the launcher or a test. */
    public final org.joml.Vector3f forward = new org.joml.Vector3f(0, 0, 1), up = new org.joml.Vector3f(0, 1, 0), left = new org.joml.Vector3f(1, 0, 0);

    /** getHorizontalPlane() / getVerticalPlane() / getDiagonalPlane() */
    public org.joml.Vector3f method_19335() { return forward; }
    public org.joml.Vector3f method_19336() { return up; }
    public org.joml.Vector3f method_35689() { return left; }
}
