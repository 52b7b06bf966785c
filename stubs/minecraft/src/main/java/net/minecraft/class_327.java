// Stand-in for the host game's net.minecraft.class_327: only what the client code names; no game logic.
package net.minecraft;

public class class_327 {
    public static class class_11465 {
    }
    public static class class_6415 {
    }
}
