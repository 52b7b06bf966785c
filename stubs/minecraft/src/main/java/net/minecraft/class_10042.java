// Stand-in for the host game's net.minecraft.class_10042: only what the client code names; no game logic.
package net.minecraft;

public class class_10042 extends class_10017 {
    /** hurt: the red overlay is shown */
    public boolean field_53460;

    /** bodyYaw */
    public float field_53446;

    /** entityType */
    public class_1299<?> field_58171;

    /** hasVehicle (riding) and the limb swing amplitude: stored, set by the renderer's update. */
    public boolean field_53413;

    public float field_53451;
}
