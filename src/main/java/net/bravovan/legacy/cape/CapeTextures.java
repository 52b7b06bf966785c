package net.bravovan.legacy.cape;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_66554568;
import net.bravovan.legacy.VeloLegacy;

/**
 * Dynamic capes for 1.8.9: cloak art is decoded in the background and copied into one dynamic
 * texture per key; animated cloaks swap their frames in against the wall clock.
 */
public final class CapeTextures {
    private static final long RETRY_MILLIS = 20_000;

    private static final class Slot {
        volatile CapeArt.Decoded art;
        volatile long failedAt;
        volatile boolean loading;
        C_66554568 texture;
        C_22168528 id;
        int shownFrame = -1;
        long totalMillis;
    }

    private static final Map<String, Slot> SLOTS = new ConcurrentHashMap<>();
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "velo-cloaks");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private CapeTextures() {
    }

    /** The cape texture for {@code key}, loaded from {@code source}, or null while it loads —
     * callers keep the normal cape meanwhile. */
    public static C_22168528 get(String key, Callable<byte[]> source) {
        Slot slot = SLOTS.computeIfAbsent(key, k -> new Slot());
        CapeArt.Decoded art = slot.art;
        if (art == null) {
            // At most one load per slot at a time, and no retry until RETRY_MILLIS after a
            // failure.
            if (!slot.loading && System.currentTimeMillis() - slot.failedAt > RETRY_MILLIS) {
                slot.loading = true;
                LOADER.execute(() -> {
                    try {
                        byte[] bytes = source.call();
                        if (bytes != null) {
                            slot.art = CapeArt.decode(bytes);
                        } else {
                            // Backdates failedAt so the next try comes about 1.5 s later instead
                            // of 20 s.
                            slot.failedAt = System.currentTimeMillis()
                                    - RETRY_MILLIS + 1500; // no bytes yet: try again soon
                        }
                    } catch (Exception e) {
                        slot.failedAt = System.currentTimeMillis();
                        VeloLegacy.LOGGER.debug("Couldn't load cloak {}", key, e);
                    } finally {
                        slot.loading = false;
                    }
                });
            }
            return null;
        }
        // The texture is made and totalMillis summed once per slot, on the calling thread, after
        // art arrives.
        if (slot.texture == null) {
            slot.texture = new C_66554568(art.width(), art.height());
            slot.id = Minecraft.m_20213497().m_65924382()
                    .m_87114534("velo_cloak", slot.texture);
            for (int d : art.delays()) {
                slot.totalMillis += d;
            }
        }
        int frame = 0;
        if (art.frames().size() > 1) {
            // Example: delays 100,200 give a 300 ms loop; t=250 skips frame 0 (t becomes 150) and
            // lands on frame 1.
            long t = System.currentTimeMillis() % Math.max(1, slot.totalMillis);
            int[] delays = art.delays();
            for (; frame < delays.length - 1 && t >= delays[frame]; t -= delays[frame], frame++) {
            }
        }
        // Pixels are only re-uploaded when the frame changes.
        if (frame != slot.shownFrame) {
            slot.shownFrame = frame;
            // copy the region rows into the top-left of the full-size texture
            int[] src = art.frames().get(frame), dst = slot.texture.m_64648215();
            int rw = art.regionWidth(), w = art.width();
            for (int y = 0; y < art.regionHeight(); y++) {
                // Frames hold only the region, so each row is copied with the full texture width
                // as its stride.
                System.arraycopy(src, y * rw, dst, y * w, rw);
            }
            slot.texture.m_43836065();
        }
        return slot.id;
    }

    /** Forgets the slot for one key and releases its registered texture, if any. */
    public static void drop(String key) {
        Slot slot = SLOTS.remove(key);
        if (slot != null && slot.id != null) {
            Minecraft.m_20213497().m_65924382().m_85604610(slot.id);
        }
    }
}
