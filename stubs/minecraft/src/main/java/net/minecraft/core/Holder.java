// Stand-in for the host game's net.minecraft.core.Holder: only what the client code names; no game logic.
package net.minecraft.core;

public class Holder<T> {
    /** is(holder): the same holder */
    public boolean is(Holder<T> other) { return this == other; }
}
