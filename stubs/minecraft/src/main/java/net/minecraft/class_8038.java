// Stand-in for the host game's net.minecraft.class_8038: only what the client code names; no game logic.
package net.minecraft;

public class class_8038<T> implements class_2596<T> {
    private final java.util.List<class_2596<? super T>> packets;

    public class_8038(java.util.List<class_2596<? super T>> packets) { this.packets = packets; }

    /** getPackets() */
    public Iterable<class_2596<? super T>> method_48324() { return packets; }
}
