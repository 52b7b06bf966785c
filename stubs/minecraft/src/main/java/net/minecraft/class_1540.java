// Stand-in for the host game's net.minecraft.class_1540: only what the client code names; no game logic.
package net.minecraft;

public class class_1540 extends class_1297 {
    /** The falling block's state: stored. */
    public class_2680 state = class_2246.field_10124.method_9564();

    /** getBlockState() */
    public class_2680 method_6962() { return state; }
}
