// Stand-in for the host game's net.minecraft.class_10042: only what the client code names; no game logic.
package net.minecraft;

public class class_10042 extends class_10017 {

    /** bodyYaw */
    public float field_53446;

    /** entityType */
    public class_1299<?> field_58171;
}
