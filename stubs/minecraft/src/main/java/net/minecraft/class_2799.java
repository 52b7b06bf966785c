// Stand-in for the host game's net.minecraft.class_2799: only what the client code names; no game logic.
package net.minecraft;

public class class_2799 {
    public static class class_2800 {
    }
}
