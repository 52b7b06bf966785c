// Stand-in for the host game's net.minecraft.class_293: only what the client code names; no game logic.
package net.minecraft;

public class class_293 {
    public static class class_5596 {
    }
}
