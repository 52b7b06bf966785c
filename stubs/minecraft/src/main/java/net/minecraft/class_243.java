// Stand-in for the host game's net.minecraft.class_243 (Vec3d): three stored coordinates.
package net.minecraft;

/**
 * Equality here is by identity, because equals and hashCode are not overridden, so equal
 * coordinates do not make equal vectors; the game's Vec3d compares by coordinates.
 */
public class class_243 {
    /** x, y, z */
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** ofCenter(pos) */
    public static class_243 method_24953(class_2338 pos) {
        return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    /** add(x, y, z) */
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }

    /** subtract(x, y, z) */
    public class_243 method_1023(double x, double y, double z) { return method_1031(-x, -y, -z); }

    /** subtract(other) */
    public class_243 method_1020(class_243 o) { return method_1023(o.field_1352, o.field_1351, o.field_1350); }

    /** distanceTo(other) */
    public double method_1022(class_243 o) { return method_1020(o).method_1033(); }

    /** length() */
    public double method_1033() { return Math.sqrt(field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350); }

    /** ZERO */
    public static final class_243 field_1353 = new class_243(0, 0, 0);

    /** Vec3d(Vector3fc) */
    public class_243(org.joml.Vector3fc v) { this(v.x(), v.y(), v.z()); }

    /** add(other) */
    public class_243 method_1019(class_243 o) { return method_1031(o.field_1352, o.field_1351, o.field_1350); }

    /** multiply(factor) */
    public class_243 method_1021(double f) { return new class_243(field_1352 * f, field_1351 * f, field_1350 * f); }

    /** normalize() */
    public class_243 method_1029() {
        double l = method_1033();
        return l < 1.0E-5 ? field_1353 : new class_243(field_1352 / l, field_1351 / l, field_1350 / l);
    }

    /** lengthSquared() */
    public double method_1027() { return field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350; }

    /** horizontalLengthSquared() */
    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; }

    /** crossProduct(other) */
    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351, field_1350 * o.field_1352 - field_1352 * o.field_1350,
                field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }

    /** squaredDistanceTo(other) */
    public double method_1025(class_243 o) {
        double dx = field_1352 - o.field_1352, dy = field_1351 - o.field_1351, dz = field_1350 - o.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
}
