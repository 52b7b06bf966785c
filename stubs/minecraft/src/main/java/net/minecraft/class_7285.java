// Stand-in for the host game's net.minecraft.class_7285: only what the client code names; no game logic.
package net.minecraft;

public class class_7285 {
    /** environmentalStart / environmentalEnd */
    public float field_60582;
    public float field_60584;
}
