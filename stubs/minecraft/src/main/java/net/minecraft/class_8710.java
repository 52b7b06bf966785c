// Stand-in for the host game's net.minecraft.class_8710: only what the client code names; no game logic.
package net.minecraft;

public interface class_8710 {
    public static class class_9154<T> {
    }
}
