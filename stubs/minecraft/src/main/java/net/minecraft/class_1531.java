// Stand-in for the host game's net.minecraft.class_1531: only what the client code names; no game logic.
package net.minecraft;

public class class_1531 extends class_1309 {
    /** Whether the stand is a marker: stored. */
    public boolean marker;

    /** isMarker() */
    public boolean method_5807() { return marker; }
}
