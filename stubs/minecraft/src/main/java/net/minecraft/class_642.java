// Stand-in for the host game's net.minecraft.class_642: only what the client code names; no game logic.
package net.minecraft;

public class class_642 {
    public static class class_8678 {
    }
    public static class class_9083 {
    }
}
