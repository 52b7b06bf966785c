// Stand-in for the host game's net.minecraft.class_1923: only what the client code names; no game logic.
package net.minecraft;

public class class_1923 {
    /** x, z */
    public final int field_9181, field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }
}
