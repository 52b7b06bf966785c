// Stand-in for the host game's net.minecraft.class_1723: only what the client code names; no game logic.
package net.minecraft;

public class class_1723 {
    /** syncId */
    public int field_7763;
}
