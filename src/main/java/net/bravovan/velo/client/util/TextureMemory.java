package net.bravovan.velo.client.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;

/**
 * Drops the pixel data of queued textures on the client thread by replacing
 * each texture's image with a 1×1 image.
 */
@Environment(EnvType.CLIENT)
public final class TextureMemory {
    private TextureMemory() {
    }

    /** Textures waiting for {@link #drain()}. */
    private static final Queue<class_1043> PENDING = new ConcurrentLinkedQueue<>();

    public static void init() {
        // drain on the client thread, once per client tick
        ClientTickEvents.END_CLIENT_TICK.register(client -> drain());
    }

    /** Queues a texture; its pixels are replaced at the end of the next
     *  client tick. Safe to call from any thread. */
    public static void dropPixelsLater(class_1043 texture) {
        // The queue is concurrent, so any thread may add to it; only drain touches the textures.
        PENDING.add(texture);
    }

    private static void drain() {
        class_1043 texture;
        // Polls until empty, including textures queued while draining.
        while ((texture = PENDING.poll()) != null) {
            try {
                // Each texture's image is replaced by a new 1×1 image.
                texture.method_4526(new class_1011(1, 1, false));
            } catch (RuntimeException ignored) {
                // a texture that can no longer be updated is skipped
            }
        }
    }
}
