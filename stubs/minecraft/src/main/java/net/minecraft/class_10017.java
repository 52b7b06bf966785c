// Stand-in for the host game's net.minecraft.class_10017: only what the client code names; no game logic.
package net.minecraft;

public class class_10017 {

    /** x, y, z: stored, filled by the launcher or a test. */
    public double field_53325, field_53326, field_53327;

    /** squaredDistanceToCamera */
    public double field_53332;

    /** invisible */
    public boolean field_53333;

    /** outlineColor */
    public int field_61821;
}
