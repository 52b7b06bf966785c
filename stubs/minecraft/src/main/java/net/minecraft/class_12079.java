// Stand-in for the host game's net.minecraft.class_12079: only what the client code names; no game logic.
package net.minecraft;

public class class_12079 {
    public static class class_10726 {
    }
    public static class class_12081 {
    }
}
