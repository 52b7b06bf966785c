// Stand-in for the host game's net.minecraft.class_7833: only what the client code names; no game logic.
package net.minecraft;

public interface class_7833 {
    /** POSITIVE_X */
    class_7833 field_40714 = angle -> new org.joml.Quaternionf().rotationX(angle);
    /** POSITIVE_Y */
    class_7833 field_40716 = angle -> new org.joml.Quaternionf().rotationY(angle);
    /** POSITIVE_Z */
    class_7833 field_40718 = angle -> new org.joml.Quaternionf().rotationZ(angle);

    /** rotation(radians) */
    org.joml.Quaternionf rotation(float radians);

    default org.joml.Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
