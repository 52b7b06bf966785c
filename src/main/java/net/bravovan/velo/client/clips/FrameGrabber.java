package net.bravovan.velo.client.clips;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

final class FrameGrabber {

    /** VulkanMod's readback needs a channel swap and a vertical flip. */
    private static final boolean VULKANMOD = FabricLoader.getInstance().isModLoaded("vulkanmod");

    /** Swap BGRA to RGBA and flip to top-down in one pass. */
    private static void normalizeVulkanMod(ByteBuffer src, ByteBuffer dest, int w, int h, int bytes) {
        int stride = w * 4;
        // Rows are capped by what the mapping actually holds, so a short mapping fills fewer rows
        // instead of reading past its end.
        int rows = Math.min(h, Math.min(bytes, src.remaining()) / stride);
        IntBuffer in = src.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        IntBuffer out = dest.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int[] row = new int[w];
        for (int y = 0; y < rows; y++) {
            in.get(y * w, row, 0, w);
            for (int x = 0; x < w; x++) {
                int v = row[x]; // 0xAARRGGBB
                // Swaps the low and high colour bytes and keeps alpha and green, e.g. 0x11223344
                // becomes 0x11443322.
                row[x] = (v & 0xFF00FF00) | ((v >>> 16) & 0xFF) | ((v & 0xFF) << 16); // AABBGGRR
            }
            // Row y of the source lands in row h-1-y of dest, which turns the bottom-up readback
            // into top-down order.
            out.put((h - 1 - y) * w, row, 0, w);
        }
    }

    private FrameGrabber() {}

    /** Bounded pool of direct buffers for the CPU copies. */
    private static final int POOL = 6;
    private static final ArrayDeque<ByteBuffer> FREE = new ArrayDeque<>();
    private static int allocated;
    private static int poolBytes;

    /** Returns a buffer to the pool. */
    static synchronized void release(ByteBuffer buffer) {
        // Only buffers of the current size return to FREE; a stale buffer just lowers the count so
        // acquire may allocate a new one.
        if (buffer.capacity() == poolBytes) {
            FREE.push(buffer);
        } else {
            allocated--; // resolution changed, drop it
        }
    }

    /** Borrows a buffer of the given size, or null if the pool is exhausted. */
    private static synchronized ByteBuffer acquire(int bytes) {
        // A new size resets the count, so buffers still out at the old size are later dropped by
        // release; while they are out, more than POOL buffers can exist.
        if (bytes != poolBytes) { // size changed, drop the pooled buffers
            FREE.clear();
            allocated = 0;
            poolBytes = bytes;
        }
        if (!FREE.isEmpty()) {
            return FREE.pop();
        }
        // Returning null caps direct memory at POOL buffers per size; the caller skips the frame
        // rather than blocking.
        if (allocated >= POOL) {
            return null;
        }
        allocated++;
        return ByteBuffer.allocateDirect(bytes);
    }

    private static final ArrayDeque<GpuBuffer> GPU_FREE = new ArrayDeque<>();
    private static long gpuBytes = -1;

    /**
     * Runs only on the client thread and is not synchronized; every GPU pool access goes through
     * grab or the queued DONE tasks.
     */
    private static GpuBuffer acquireGpu(long bytes) {
        // On a size change the pooled GPU buffers are closed now, and buffers still in flight are
        // closed by releaseGpu because their size no longer matches.
        if (bytes != gpuBytes) {
            GPU_FREE.forEach(GpuBuffer::close);
            GPU_FREE.clear();
            gpuBytes = bytes;
        }
        if (!GPU_FREE.isEmpty()) {
            return GPU_FREE.pop();
        }
        return RenderSystem.getDevice().createBuffer(
                () -> "Vayxo clip frame", 9, (int) bytes); // COPY_DST | MAP_READ
    }

    private static void releaseGpu(GpuBuffer buffer, long bytes) {
        if (bytes == gpuBytes && GPU_FREE.size() < POOL) {
            GPU_FREE.push(buffer);
        } else {
            buffer.close(); // resolution changed or pool full
        }
    }

    /** Drops every pooled buffer. */
    static void clear() {
        // Waits first, so no copy task can still be reading a pooled buffer or a mapping when the
        // pools are dropped.
        finishCopies(); // in-flight callbacks still read these buffers
        clearPools();
    }

    private static synchronized void clearPools() {
        FREE.clear();
        allocated = 0;
        poolBytes = -1;
        GPU_FREE.forEach(GpuBuffer::close);
        GPU_FREE.clear();
        gpuBytes = -1;
    }

    interface Sink {
        void accept(ByteBuffer pixels, int width, int height);
    }

    /** Requests a readback; the sink fires on the copy thread. False if it couldn't even start. */
    static boolean grab(Sink sink) {
        return grab(sink, Integer.MAX_VALUE);
    }

    /** {@link #grab(Sink)} at a capped output height, aspect kept. */
    static boolean grab(Sink sink, int maxHeight) {
        // Recycles mappings from earlier grabs before this one takes buffers, so a steady stream
        // reuses the same GPU buffers.
        drainDone();
        GpuTexture texture = class_310.method_1551().method_1522().method_30277();
        if (texture == null) {
            return false;
        }
        int width = texture.getWidth(0);
        int height = texture.getHeight(0);

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        // Keep the output dimensions even.
        int outH = Math.min(height, maxHeight) & ~1;
        // Width keeps the aspect ratio and is rounded down to even, e.g. 1920x1080 capped at
        // 720 gives 1280x720; the full frame is read back and scaled down on the copy thread.
        boolean scale = outH > 0 && outH < height;
        final int outW = scale ? Math.round(width * (outH / (float) height)) & ~1 : width;
        final int outHeight = scale ? outH : height;

        int bytes = width * height * 4;
        ByteBuffer dest = acquire(outW * outHeight * 4);
        if (dest == null) {
            return false; // pool exhausted, skip this frame
        }
        final int w = width;
        final int h = height;
        GpuBuffer buffer = acquireGpu(bytes);
        // The callback runs only after the GPU copy completes; the mapping stays open until its
        // DONE task closes it.
        encoder.copyTextureToBuffer(texture, buffer, 0L, () -> {
            try {
                GpuBuffer.MappedView view = encoder.mapBuffer(buffer, true, false);
                ByteBuffer src = view.data();
                // Counted before the task is queued so that finishCopies cannot see zero while a
                // copy is pending and free buffers the task still reads.
                IN_FLIGHT.incrementAndGet();
                COPIER.execute(() -> {
                    boolean handed = false;
                    try {
                        dest.clear();
                        ByteBuffer full = scale ? ByteBuffer.allocateDirect(bytes) : dest;
                        if (VULKANMOD) {
                            normalizeVulkanMod(src, full, w, h, bytes);
                        } else {
                            full.put(0, src, 0, Math.min(bytes, src.remaining()));
                        }
                        if (scale) downscale(full, w, h, dest, outW, outHeight);
                        handed = true;
                        sink.accept(dest, outW, outHeight);
                    } catch (Throwable ignored) {
                        // Return the buffer unless the sink already owns it.
                        if (!handed) {
                            release(dest);
                        }
                    } finally {
                        // Unmap and recycle on the client thread in drainDone.
                        DONE.add(() -> {
                            view.close();
                            releaseGpu(buffer, bytes);
                        });
                        IN_FLIGHT.decrementAndGet();
                    }
                });
            } catch (Throwable ignored) {
                // Don't let a failure escape the copy callback.
                release(dest);
                // If map or execute threw, any mapping stays open, because view is not reachable
                // here to close it.
                releaseGpu(buffer, bytes);
            }
        }, 0);
        return true;
    }

    /** Box filter: each output pixel is the average of the source pixels it covers. */
    private static void downscale(ByteBuffer src, int w, int h, ByteBuffer dest, int ow, int oh) {
        for (int oy = 0; oy < oh; oy++) {
            int y0 = oy * h / oh, y1 = Math.max(y0 + 1, (oy + 1) * h / oh);
            for (int ox = 0; ox < ow; ox++) {
                int x0 = ox * w / ow, x1 = Math.max(x0 + 1, (ox + 1) * w / ow);
                int r = 0, g = 0, b = 0, a = 0, n = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int i = (y * w + x) * 4;
                        r += src.get(i) & 0xFF;
                        g += src.get(i + 1) & 0xFF;
                        b += src.get(i + 2) & 0xFF;
                        a += src.get(i + 3) & 0xFF;
                        n++;
                    }
                }
                int o = (oy * ow + ox) * 4;
                dest.put(o, (byte) (r / n)).put(o + 1, (byte) (g / n)).put(o + 2, (byte) (b / n)).put(o + 3, (byte) (a / n));
            }
        }
    }

    private static final ExecutorService COPIER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Vayxo clip frame copy");
        thread.setDaemon(true);
        return thread;
    });

    /** Buffer unmaps, run on the client thread. */
    private static final ConcurrentLinkedQueue<Runnable> DONE = new ConcurrentLinkedQueue<>();
    static {
        // Wait for pending copies when the client shuts down.
        ClientLifecycleEvents.CLIENT_STOPPING.register(c -> finishCopies());
    }

    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    private static void drainDone() {
        Runnable task;
        while ((task = DONE.poll()) != null) {
            try {
                task.run();
            } catch (Throwable ignored) {
                // One bad unmap must not skip the rest of the queue.
            }
        }
    }

    /** Waits up to two seconds for in-flight copies, then runs the queued cleanup. */
    private static void finishCopies() {
        // After two seconds it gives up and drains only the cleanup queued so far; tasks still
        // running queue theirs later.
        long until = System.nanoTime() + 2_000_000_000L;
        while (IN_FLIGHT.get() > 0 && System.nanoTime() < until) {
            Thread.onSpinWait();
        }
        // Must run on the client thread, because the queued tasks close mappings and return GPU
        // buffers.
        drainDone(); // also returns the borrowed buffers
    }
}
