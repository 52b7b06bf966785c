// Stand-in for the host game's net.minecraft.class_2599: only what the client code names; no game logic.
package net.minecraft;

public class class_2599 extends class_2586 {
    /** The output signal: stored. */
    public int outputSignal;

    /** getOutputSignal() */
    public int method_11071() { return outputSignal; }
}
