// Stand-in for the host game's net.minecraft.class_3959: only what the client code names; no game logic.
package net.minecraft;

public class class_3959 {
    public static class class_242 {
    }
    public static class class_3960 {
    }
}
