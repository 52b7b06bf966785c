// Stand-in for the host game's net.minecraft.class_9127 (NetworkState): the phase, the side and the packet codec.
package net.minecraft;

public record class_9127<T>(class_2539 comp_2234, class_2598 comp_2235, class_9139<io.netty.buffer.ByteBuf, class_2596<? super T>> comp_2236) {
    /** Packets handed to the stand-in codec, by the index it writes (the stand-in's own store, not the game's wire format). */
    private static final java.util.List<class_2596<?>> STORE = new java.util.ArrayList<>();

    /** A clientbound state of the phase whose codec writes each packet as its index in the stand-in's store. */
    public static <T> class_9127<T> standIn(class_2539 phase) {
        return new class_9127<>(phase, class_2598.field_11942, class_9139.method_56437(
                (buf, packet) -> { synchronized (STORE) { STORE.add(packet); buf.writeInt(STORE.size() - 1); } },
                buf -> { synchronized (STORE) { return (class_2596<? super T>) STORE.get(buf.readInt()); } }));
    }
}
