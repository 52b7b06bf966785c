// Stand-in for the host game's net.minecraft.class_10039: only what the client code names; no game logic.
package net.minecraft;

public class class_10039 {
    /** renderedAmount */
    public int field_55311;
}
