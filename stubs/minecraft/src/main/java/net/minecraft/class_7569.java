// Stand-in for the host game's net.minecraft.class_7569: only what the client code names; no game logic.
package net.minecraft;

public class class_7569 {
    /** ofIntegratedServer() */
    public static class_7569 method_44586() { return new class_7569(); }
}
