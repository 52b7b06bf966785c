// Stand-in for the host game's net.minecraft.class_11653: only what the client code names; no game logic.
package net.minecraft;

public class class_11653 {
    public class_11653(long startMillis) {}

    /** isDone() (the login's level-load tracker): not done until a subclass says so. */
    public boolean method_72902() { return false; }
}
