// Stand-in for the host game's net.minecraft.class_1676: only what the client code names; no game logic.
package net.minecraft;

public class class_1676 extends class_1297 {
    /** The shooter: stored. */
    public class_1297 owner;

    /** getOwner() */
    public class_1297 method_24921() { return owner; }
}
