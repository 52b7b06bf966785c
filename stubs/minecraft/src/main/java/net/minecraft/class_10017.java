// Stand-in for the host game's net.minecraft.class_10017: only what the client code names; no game logic.
package net.minecraft;

public class class_10017 {
    /** height / sneaking */
    public float field_53330;
    public boolean field_53334;
    /** displayName and its attachment point (null when no name tag is shown) */
    public class_2561 field_53337;
    public class_243 field_53338;
    /** light */
    public int field_61820;
    /** entityType, age, width, standingEyeHeight */
    public class_1299<?> field_58171;
    public float field_53328;
    public float field_53329;
    public float field_53331;

    /** x, y, z: stored, filled by the launcher or a test. */
    public double field_53325, field_53326, field_53327;

    /** squaredDistanceToCamera */
    public double field_53332;

    /** invisible */
    public boolean field_53333;

    /** outlineColor */
    public int field_61821;
}
