// Stand-in for the host game's net.minecraft.class_1542: only what the client code names; no game logic.
package net.minecraft;

/**
 * tick() only counts here; the game's item entity also moves and ages.
 */
public class class_1542 extends class_1297 {
    /** The item stack this entity carries: stored. */
    public class_1799 stack = class_1799.field_8037;

    /** getStack() */
    public class_1799 method_6983() { return stack; }

    /** How often tick() ran: counted. */
    public int ticks;

    /** tick() */
    public void method_5773() { ticks++; }
}
