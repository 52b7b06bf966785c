// Stand-in for the host game's net.minecraft.class_5819: only what the client code names; no game logic.
package net.minecraft;

public class class_5819 {
    private final java.util.Random random = new java.util.Random();

    /** create() */
    public static class_5819 method_43047() { return new class_5819(); }

    /** nextFloat() */
    public float method_43057() { return random.nextFloat(); }
}
