// Stand-in for the host game's net.minecraft.class_1735: only what the client code names; no game logic.
package net.minecraft;

public class class_1735 {
    /** id: the slot's index in its screen handler */
    public int field_7874;
    /** x, y inside the screen's panel */
    public final int field_7873;
    public final int field_7872;
    /** The stack in the slot: stored, set by the launcher or a test. */
    public class_1799 stack = class_1799.field_8037;

    public class_1735(int x, int y) {
        this.field_7873 = x;
        this.field_7872 = y;
    }

    /** getStack() */
    public class_1799 method_7677() { return stack; }

    /** inventory: the container the slot belongs to (stored). */
    public Object field_7871;

    /** index: the slot's index in its inventory (stored). */
    public int index;

    /** getIndex() */
    public int method_34266() { return index; }
}
