// Stand-in for the host game's net.minecraft.class_2350: only what the client code names; no game logic.
package net.minecraft;

public class class_2350 {
    public static class class_2351 {
    }
}
