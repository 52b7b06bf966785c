// Stand-in for the host game's net.minecraft.class_528: only what the client code names; no game logic.
package net.minecraft;

public class class_528 {
    public static class class_4272 {
    }
    public static class class_7414 {
    }
    public static class class_7415 {
    }
}
