// Stand-in for the host game's net.minecraft.class_1263: only what the client code names; no game logic.
package net.minecraft;

public interface class_1263 {
    /** size() */
    int method_5439();
}
