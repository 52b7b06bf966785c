// Stand-in for the host game's net.minecraft.class_10034: only what the client code names; no game logic.
package net.minecraft;

public class class_10034 extends class_10042 {

    /** equippedChestStack */
    public class_1799 field_53418 = class_1799.field_8037;
}
