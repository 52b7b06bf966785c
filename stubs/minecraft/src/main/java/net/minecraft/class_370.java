// Stand-in for the host game's net.minecraft.class_370: only what the client code names; no game logic.
package net.minecraft;

public class class_370 {
    public static class class_9037 {
    }
}
