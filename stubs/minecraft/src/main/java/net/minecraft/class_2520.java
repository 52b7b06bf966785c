// Stand-in for the host game's net.minecraft.class_2520: only what the client code names; no game logic.
package net.minecraft;

public interface class_2520 extends java.io.Serializable {
    /** copy() */
    class_2520 method_10707();
}
