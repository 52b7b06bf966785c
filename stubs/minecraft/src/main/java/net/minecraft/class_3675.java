// Stand-in for the host game's net.minecraft.class_3675: only what the client code names; no game logic.
package net.minecraft;

public class class_3675 {
    public static class class_306 {
    }
    public static class class_307 {
    }
}
