// Stand-in for the host game's net.minecraft.class_304: only what the client code names; no game logic.
package net.minecraft;

public class class_304 {
    public static class class_11900 {
    }
}
