// Stand-in for the host game's net.minecraft.class_457: only what the client code names; no game logic.
package net.minecraft;

public class class_457 {
    /** parent: the screen to return to (stored). */
    private class_437 field_49531;
}
