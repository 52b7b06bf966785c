/*
 * Writes raw RGBA frames to disk once the player has been in a world for a set delay, up to a set
 * count. onFrame() is meant to run once per frame: it checks the limits, times the delay from
 * joining, and asks FrameCapture for a frame at the set height. The capture callback copies the
 * pixels, returns the pooled buffer, and hands the copy to one background thread that writes the
 * file.
 */
package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.clips.FrameCapture;

/**
 * Frame dump dev tool ({@code -Dvelo.frameDump=<dir>}): once the player has
 * been in-world for {@code velo.frameDumpAfter} seconds, writes raw
 * {@code FrameCapture} RGBA frames ({@code f<n>_<w>x<h>.rgba}) into the dir,
 * up to {@code velo.frameDumpCount} frames. Off unless the property is set.
 */
@Environment(EnvType.CLIENT)
public final class FrameDump {

    private static final String DIR = System.getProperty("velo.frameDump");
    /**
     * Seconds converted to nanoseconds to compare with System.nanoTime(); the default 25 gives
     * 25,000,000,000.
     */
    private static final long AFTER = Long.getLong("velo.frameDumpAfter", 25) * 1_000_000_000L;
    private static final int COUNT = Integer.getInteger("velo.frameDumpCount", 150);
    private static final int HEIGHT = Integer.getInteger("velo.frameDumpHeight", 900);

    private static long joinedAt;
    /**
     * Counts every in-world frame, including the delay, so file numbers do not start at 1; at 60
     * fps the first file is about f1500.
     */
    private static long frame;
    private static int saved;
    private static java.util.concurrent.ExecutorService writer;

    private FrameDump() {}

    public static void onFrame() {
        if (DIR == null || saved >= COUNT) return;
        boolean inWorld = class_310.method_1551().field_1687 != null;
        // Leaving the world resets the join time, so the delay starts over on each join.
        if (!inWorld) { joinedAt = 0; return; }
        long now = System.nanoTime();
        if (joinedAt == 0) joinedAt = now;
        frame++;
        if (now - joinedAt < AFTER) return;
        // One thread, created on first use, writes files in the order they are queued.
        if (writer == null) writer = java.util.concurrent.Executors.newSingleThreadExecutor();
        final long number = frame;
        boolean ok = FrameCapture.grab((rgba, width, height) -> {
            // Counted when the frame arrives, not when its file is written, so a failed write
            // still uses up a slot.
            saved++;
            // Copy before releasing the pooled buffer; write on the
            // background executor.
            java.nio.ByteBuffer copy = java.nio.ByteBuffer.allocateDirect(rgba.remaining());
            // duplicate() reads the pixels without moving the pooled buffer's position; flip()
            // then readies the copy for writing.
            copy.put(rgba.duplicate());
            copy.flip();
            FrameCapture.release(rgba);
            writer.execute(() -> {
                try {
                    java.nio.file.Path dir = java.nio.file.Path.of(DIR);
                    java.nio.file.Files.createDirectories(dir);
                    try (var out = java.nio.channels.FileChannel.open(
                            dir.resolve("f" + number + "_" + width + "x" + height + ".rgba"),
                            java.nio.file.StandardOpenOption.CREATE,
                            java.nio.file.StandardOpenOption.WRITE,
                            java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
                        out.write(copy);
                    }
                } catch (Exception e) {
                    BravoVan.LOGGER.warn("frame dump", e);
                }
            });
        }, HEIGHT);
        // No file is written and saved is not bumped, so the frame does not count toward the
        // limit.
        if (!ok) BravoVan.LOGGER.info("frame dump: no buffer for frame {}", number);
    }
}
