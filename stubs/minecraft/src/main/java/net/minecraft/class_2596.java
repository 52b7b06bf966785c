// Stand-in for the host game's net.minecraft.class_2596 (Packet): a packet; the stand-in sends none over a network.
package net.minecraft;

public interface class_2596<T> {
    /** getPacketType(): every packet of the stand-in is clientbound; one with no id of its own is named by its class. */
    default class_9145<? extends class_2596<T>> method_65080() { return new class_9145<>(class_2598.field_11942, class_2960.method_60656(getClass().getSimpleName())); }

    /** handle(listener): the stand-in's listener keeps what it was handed. */
    default void method_65081(class_2547 listener) { if (listener instanceof class_634 handler) handler.received.add(this); }
}
