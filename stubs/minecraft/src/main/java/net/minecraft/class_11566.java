// Stand-in for the host game's net.minecraft.class_11566: only what the client code names; no game logic.
package net.minecraft;

public class class_11566 {
    /** The entity holding the item: stored. */
    public class_1297 entity;

    /** asEntity() */
    public class_1297 method_72393() { return entity; }
}
