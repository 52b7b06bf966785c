// Stand-in for the host game's net.minecraft.class_4267: only what the client code names; no game logic.
package net.minecraft;

public class class_4267 {
    public static class class_4269 {
    }
    public static class class_4270 {
    }
    public static class class_504 {
    }
}
