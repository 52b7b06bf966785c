// Stand-in for the host game's net.minecraft.class_10055: only what the client code names; no game logic.
package net.minecraft;

public class class_10055 extends class_10034 {

    /** id: the entity id */
    public int field_53528;

    /** skinTextures */
    public class_8685 field_53520;
}
