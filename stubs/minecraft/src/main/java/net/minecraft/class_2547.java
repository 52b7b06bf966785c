// Stand-in for the host game's net.minecraft.class_2547: only what the client code names; no game logic.
package net.minecraft;

public interface class_2547 {
    /** accepts(packet): the stand-in's listeners take every packet. */
    default boolean method_52413(class_2596<?> packet) { return true; }
}
