/*
 * Decodes pack textures into 32px thumbnail cells on a two-thread daemon pool, then places each
 * cell into a 512px atlas page on the client thread. get() returns a cached Thumb or schedules one
 * decode per key; the worker reads the first frame through TexDoc, scales it into a cell buffer,
 * and hands it to place(). place() takes the next sequential cell, stages the pixels and marks the
 * page dirty, so flush() must run before draw() shows new thumbnails. After release(), get() and
 * place() do nothing.
 */
package net.bravovan.velo.client.gui.packs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Pack thumbnails packed into shared atlas pages of 32px cells instead of one
 * texture each. Decode happens off thread and only the placement is marshaled
 * to the client thread.
 */
public final class ThumbAtlas {

    /**
     * width and height are the scaled size inside the cell, and the source fields are the frame
     * size before scaling; a width of 0 marks a failed or empty read, which draw() skips.
     */
    public record Thumb(int page, int cell, int width, int height, int sourceWidth, int sourceHeight) {}

    private static final int CELL = 32;
    private static final int PAGE = 512;
    private static final int PER_ROW = PAGE / CELL;
    /**
     * 512 / 32 gives 16 cells per row and 256 per page.
     */
    private static final int PER_PAGE = PER_ROW * PER_ROW;

    private final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "velo-pack-thumbs");
        t.setDaemon(true);
        return t;
    });
    private final List<GpuImage> pages = new ArrayList<>();
    /**
     * Its length caps the atlas at 64 pages, 16384 cells; place() drops anything past that.
     */
    private final boolean[] dirtyPages = new boolean[64];
    private final Map<String, Thumb> thumbs = new HashMap<>();
    private final Map<String, Boolean> pending = new HashMap<>();
    private int next;
    private boolean released;

    /** Null while it decodes. Never returns a texture of its own. */
    public Thumb get(String key, Function<String, byte[]> reader) {
        Thumb thumb = thumbs.get(key);
        if (thumb != null || pending.containsKey(key) || released) {
            return thumb;
        }
        pending.put(key, true);
        worker.execute(() -> {
            int[] cell = new int[CELL * CELL];
            int fw = 0, fh = 0, sw = 0, sh = 0;
            try {
                byte[] png = reader.apply(key);
                if (png != null) {
                    TexDoc doc = TexDoc.read(png, reader.apply(key + ".mcmeta"));
                    int[] src = doc.frames.get(0);
                    sw = doc.width;
                    sh = doc.height;
                    // A 16x16 frame gets scale 2 and fills 32x32; a 64x32 frame gets 0.5 and fills
                    // 32x16.
                    float scale = Math.min(CELL / (float) sw, CELL / (float) sh);
                    if (scale >= 1) {
                        scale = (float) Math.floor(scale);//integer only, so pixel art stays crisp
                    }
                    fw = Math.max(1, Math.round(sw * scale));
                    fh = Math.max(1, Math.round(sh * scale));
                    for (int y = 0; y < fh; y++) {
                        for (int x = 0; x < fw; x++) {
                            // Nearest-neighbour sampling; the clamps keep rounding from reading
                            // past the source edge.
                            cell[y * CELL + x] = src[Math.min(sh - 1, (int) (y / scale)) * sw + Math.min(sw - 1, (int) (x / scale))];
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            int w = fw;
            int h = fh;
            int sourceW = sw;
            int sourceH = sh;
            class_310.method_1551().execute(() -> place(key, cell, w, h, sourceW, sourceH));
        });
        return null;
    }

    private void place(String key, int[] cell, int w, int h, int sourceW, int sourceH) {
        if (released) {
            return;
        }
        // next only grows, so an invalidated key is placed in a fresh cell rather than its old
        // one.
        int index = next++;
        int page = index / PER_PAGE;
        // Past the last page the key is never stored but stays pending, so get() keeps returning
        // null for it.
        if (page >= dirtyPages.length) {
            return;
        }
        while (pages.size() <= page) {
            pages.add(new GpuImage("pack thumbnails", PAGE, PAGE));
        }
        int c = index % PER_PAGE;
        //staged here, uploaded by flush()
        pages.get(page).put(cell, (c % PER_ROW) * CELL, (c / PER_ROW) * CELL, CELL, CELL);
        dirtyPages[page] = true;
        thumbs.put(key, new Thumb(page, c, w, h, sourceW, sourceH));
    }

    /** Upload what landed since last call. */
    public void flush() {
        for (int i = 0; i < pages.size(); i++) {
            if (dirtyPages[i]) {
                dirtyPages[i] = false;
                pages.get(i).flush();
            }
        }
    }

    public void draw(class_332 context, Thumb thumb, int x, int y, int size) {
        if (thumb == null || thumb.width() == 0 || thumb.page() >= pages.size()) {
            return;
        }
        //fit inside the square, keeping the thumbnail's aspect ratio
        float scale = Math.min(size / (float) thumb.width(), size / (float) thumb.height());
        int w = Math.max(1, Math.round(thumb.width() * scale));
        int h = Math.max(1, Math.round(thumb.height() * scale));
        int u = (thumb.cell() % PER_ROW) * CELL;
        int v = (thumb.cell() / PER_ROW) * CELL;
        pages.get(thumb.page()).draw(context, x + (size - w) / 2, y + (size - h) / 2, w, h, u, v, thumb.width(), thumb.height());
    }

    /** Forgets the thumbnail so the next get() decodes it again. */
    public void invalidate(String key) {
        // A decode already running for the key still reaches place() and stores it again.
        thumbs.remove(key);
        pending.remove(key);
    }

    public void release() {
        released = true;
        worker.shutdownNow();
        for (GpuImage page : pages) {
            page.release();
        }
        pages.clear();
        thumbs.clear();
    }
}
