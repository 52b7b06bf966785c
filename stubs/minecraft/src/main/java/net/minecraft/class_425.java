// Stand-in for the host game's net.minecraft.class_425: only what the client code names; no game logic.
package net.minecraft;

public class class_425 extends class_4071 {
    /** client, reload, reloading, reloadCompleteTime, reloadStartTime: stored. */
    private final class_310 field_18217;
    private final class_4011 field_17767;
    private final boolean field_18219;
    private long field_17771 = -1L;
    private long field_18220 = -1L;
    /** Told the reload's outcome when it ends (stored). */
    public final java.util.function.Consumer<java.util.Optional<Throwable>> onFinish;

    /** SplashOverlay(client, reload, onFinish, reloading) */
    public class_425(class_310 client, class_4011 reload, java.util.function.Consumer<java.util.Optional<Throwable>> onFinish, boolean reloading) {
        this.field_18217 = client;
        this.field_17767 = reload;
        // Nothing here calls onFinish; the game calls it when the reload ends.
        this.onFinish = onFinish;
        this.field_18219 = reloading;
    }
}
