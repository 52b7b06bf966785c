// Stand-in for the host game's net.minecraft.class_2505: only what the client code names; no game logic.
package net.minecraft;

public class class_2505 {
    /** ofUnlimitedBytes() */
    public static class_2505 method_53898() { return new class_2505(); }
}
