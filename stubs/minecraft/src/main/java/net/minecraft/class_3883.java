// Stand-in for the host game's net.minecraft.class_3883: only what the client code names; no game logic.
package net.minecraft;

public interface class_3883<T, U> {
    /** getModel() */
    U method_4038();
}
