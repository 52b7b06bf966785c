// Stand-in for the host game's net.minecraft.class_9323: only what the client code names; no game logic.
package net.minecraft;

public class class_9323 {
    public static class class_9324 {
    }
}
