// Stand-in for the host game's net.minecraft.class_338: only what the client code names; no game logic.
package net.minecraft;

public class class_338 {
    /** How often the visible lines were rebuilt from the stored messages. */
    public int refreshes;

    /** refresh(): rebuilds the visible lines. */
    public void method_1817() { refreshes++; }
}
