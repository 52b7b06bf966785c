// Stand-in for the host game's net.minecraft.class_2703: only what the client code names; no game logic.
package net.minecraft;

public class class_2703 {
    public static class class_2705 {
    }
    public static class class_5893 {
    }
}
