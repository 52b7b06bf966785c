// Stand-in for the host game's net.minecraft.class_5369: only what the client code names; no game logic.
package net.minecraft;

public class class_5369 {
    public static class class_5371 {
    }
}
