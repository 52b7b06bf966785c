// Stand-in for the host game's net.minecraft.client.OptionInstance: only what the client code names; no game logic.
package net.minecraft.client;

public class OptionInstance {
    /** The option's value: stored. */
    private Object value;
}
