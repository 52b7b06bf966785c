// Stand-in for the host game's net.minecraft.class_9139: only what the client code names; no game logic.
package net.minecraft;

public class class_9139<T, U> {
    private final java.util.function.BiConsumer<T, U> encoder;
    private final java.util.function.Function<T, U> decoder;

    private class_9139(java.util.function.BiConsumer<T, U> encoder, java.util.function.Function<T, U> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /** of(encoder, decoder) */
    public static <T, U> class_9139<T, U> method_56437(java.util.function.BiConsumer<T, U> encoder, java.util.function.Function<T, U> decoder) {
        return new class_9139<>(encoder, decoder);
    }

    /** encode(buf, value) */
    public void encode(T buf, U value) { encoder.accept(buf, value); }

    /** decode(buf) */
    public U decode(T buf) { return decoder.apply(buf); }
}
