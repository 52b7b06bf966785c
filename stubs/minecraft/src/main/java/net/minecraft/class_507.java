// Stand-in for the host game's net.minecraft.class_507: only what the client code names; no game logic.
package net.minecraft;

public class class_507 {
    /** leftOffset, narrow, parentWidth and whether the book is open: stored, set by the launcher or a test. */
    private int field_3102;
    private boolean field_34001;
    private int field_3101;
    public boolean open;

    /** isOpen() */
    public boolean method_2605() { return open; }
}
