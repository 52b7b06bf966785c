package net.bravovan.velo.client.hud;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11228;
import net.minecraft.class_11231;
import net.minecraft.class_11241;
import net.minecraft.class_11246;
import net.minecraft.class_11659;
import net.minecraft.class_11684;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_6367;
import net.minecraft.class_8030;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.joml.Matrix3x2f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders HUD draws of known-safe pipelines into a persistent texture and blits that texture onto the screen,
 * limited to the grid cells those draws covered.
 */
@Environment(EnvType.CLIENT)
public final class HudCanvas {
    private HudCanvas() {}

    private static final boolean DISABLED = Boolean.getBoolean("velo.noHudCanvas");
    private static final Logger LOG = LoggerFactory.getLogger("velo-hud-canvas");

    static class_11246 state;
    private static class_11228 renderer;
    private static class_6367 target;
    private static boolean broken;
    /** True only while {@link #renderBefore} renders the canvas draws. */
    private static boolean rendering;
    /** Canvas renders this session. */
    public static int renders;
    private static boolean dirty;
    private static boolean valid;
    private static int width, height, scale;
    private static final Matrix3x2f IDENTITY = new Matrix3x2f();

    // Coverage is tracked on a grid of CELL-sized cells in GUI coordinates.
    private static final int CELL = 8;

    public static boolean enabled() {
        return !DISABLED && !broken && PerformanceBoostModule.hudCanvas;
    }

    private static boolean[] cells = new boolean[0];
    private static int cellsW, cellsH;
    /** flat [x0, y0, x1, y1, ...] cell rectangles to blit, or null for a whole-screen blit */
    private static int[] rects;

    private static void startCover(int guiWidth, int guiHeight) {
        // The +1 adds a cell for a partial last column; for example, a width of 427 gives 427/8+1
        // = 54 columns.
        cellsW = guiWidth / CELL + 1;
        cellsH = guiHeight / CELL + 1;
        // The array is reallocated only when its size changes; otherwise it is cleared in place.
        if (cells.length != cellsW * cellsH) {
            cells = new boolean[cellsW * cellsH];
        } else {
            Arrays.fill(cells, false);
        }
    }

    /** Marks the cells under a draw's bounds, padded by 3 GUI pixels on every side. */
    static void cover(class_8030 bounds) {
        // Draws before the first startCover, while cells is still empty, mark nothing.
        if (bounds == null || cells.length == 0) return;
        // floorDiv keeps negative padded coordinates flooring downward; clamping keeps indices
        // inside the grid. Example: x from 10 to 20 pads to 7..23, giving cells 0..2.
        int x0 = Math.max(0, Math.floorDiv(bounds.method_49620() - 3, CELL));
        int y0 = Math.max(0, Math.floorDiv(bounds.method_49618() - 3, CELL));
        int x1 = Math.min(cellsW - 1, Math.floorDiv(bounds.method_49621() + 3, CELL));
        int y1 = Math.min(cellsH - 1, Math.floorDiv(bounds.method_49619() + 3, CELL));
        for (int y = y0; y <= y1; y++) {
            int row = y * cellsW;
            for (int x = x0; x <= x1; x++) cells[row + x] = true;
        }
    }

    /**
     * Where the GUI renderer should write a draw: safe pipelines go to the canvas and mark their cells,
     * everything else stays on the real state.
     */
    static class_11246 target(RenderPipeline pipeline, class_8030 bounds, class_11246 canvas, class_11246 real) {
        if (safe(pipeline)) {
            cover(bounds);
            return canvas;
        }
        return real;
    }

    /** Turn the cell grid into rectangles: maximal horizontal runs, vertically merged when identical. */
    private static void buildRects() {
        ArrayList<int[]> open = new ArrayList<>();
        ArrayList<int[]> done = new ArrayList<>();
        for (int y = 0; y < cellsH; y++) {
            ArrayList<int[]> next = new ArrayList<>();
            for (int x = 0; x < cellsW;) {
                if (!cells[y * cellsW + x]) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < cellsW && cells[y * cellsW + x]) x++;
                int[] stacked = null;
                for (int[] rect : open) {
                    // A run stacks only onto a rectangle that has the same columns and ended on
                    // the row just above.
                    if (rect[0] == start && rect[2] == x && rect[3] == y) {
                        stacked = rect;
                        break;
                    }
                }
                if (stacked != null) {
                    stacked[3] = y + 1;
                    // Removing the matched rectangle stops a second run in this row from stacking
                    // onto it too.
                    open.remove(stacked);
                    next.add(stacked);
                } else {
                    next.add(new int[] {start, y, x, y + 1});
                }
            }
            // Rectangles that were not continued in this row are finished.
            done.addAll(open);
            open = next;
        }
        done.addAll(open);
        // Merge the pair whose bounding box adds the least area until at most 12 rectangles remain.
        while (done.size() > 12) {
            int bi = 0, bj = 1;
            long best = Long.MAX_VALUE;
            for (int i = 0; i < done.size(); i++) {
                for (int j = i + 1; j < done.size(); j++) {
                    int[] a = done.get(i), b = done.get(j);
                    long ua = (long) (Math.max(a[2], b[2]) - Math.min(a[0], b[0]))
                            * (Math.max(a[3], b[3]) - Math.min(a[1], b[1]));
                    long grow = ua - (long) (a[2] - a[0]) * (a[3] - a[1])
                            - (long) (b[2] - b[0]) * (b[3] - b[1]);
                    if (grow < best) {
                        best = grow;
                        bi = i;
                        bj = j;
                    }
                }
            }
            int[] a = done.get(bi), b = done.remove(bj);
            a[0] = Math.min(a[0], b[0]);
            a[1] = Math.min(a[1], b[1]);
            a[2] = Math.max(a[2], b[2]);
            a[3] = Math.max(a[3], b[3]);
        }
        int[] flat = new int[done.size() * 4];
        for (int i = 0; i < done.size(); i++) {
            System.arraycopy(done.get(i), 0, flat, i * 4, 4);
        }
        rects = flat;
    }

    /** True for our private HUD canvas renderer while it is rendering. */
    public static boolean isCanvasRenderer(Object guiRenderer) {
        return rendering && guiRenderer == renderer;
    }

    /** The persistent canvas render target, or null before one exists. */
    public static class_276 target() {
        return target;
    }

    static boolean ready(int guiWidth, int guiHeight, int guiScale) {
        return enabled() && valid && target != null && guiWidth == width && guiHeight == height && guiScale == scale;
    }

    /**
     * Start one GUI pass into the canvas. Returns false when the pass should not use the canvas; the first
     * call only creates the canvas state.
     */
    static boolean begin(int guiWidth, int guiHeight, int guiScale) {
        if (!enabled()) return false;
        try {
            class_276 main = class_310.method_1551().method_1522();
            // The first call only creates state; renderBefore later builds the renderer from it,
            // and until then passes do not use the canvas.
            if (renderer == null) {
                state = new class_11246();
                return false;
            }
            // The target follows the main framebuffer's size; after a resize its old contents are
            // stale.
            if (target == null || target.field_1482 != main.field_1482 || target.field_1481 != main.field_1481) {
                if (target == null) {
                    target = new class_6367("Velo HUD canvas", main.field_1482, main.field_1481, true);
                } else {
                    target.method_1234(main.field_1482, main.field_1481);
                }
                valid = false;
            }
            // Draws recorded in a pass that renderBefore never consumed are cleared before new
            // ones are recorded.
            if (dirty) state.method_70926();
            // After a GUI size or scale change the old rectangles no longer fit, so the next blit
            // covers the whole screen until end rebuilds them.
            if (guiWidth != width || guiHeight != height || guiScale != scale) rects = null;
            width = guiWidth;
            height = guiHeight;
            scale = guiScale;
            // The canvas stays invalid until end(true), so ready() is false during a pass.
            valid = false;
            startCover(guiWidth, guiHeight);
            return true;
        } catch (Throwable t) {
            fail("begin", t);
            return false;
        }
    }

    /**
     * Close one GUI pass. A complete pass is handed to {@link #renderBefore}; anything else discards the
     * recorded draws.
     */
    static void end(boolean completed) {
        if (completed) {
            dirty = true;
            valid = true;
            // Without rectangles the whole screen is blitted.
            try {
                buildRects();
            } catch (RuntimeException e) {
                // Falling back to null means addBlit draws the whole canvas.
                rects = null;
            }
        } else {
            dirty = false;
            valid = false;
            rects = null;
            if (state != null) state.method_70926();
        }
    }

    /**
     * Blit the canvas texture onto the frame: the whole screen when there are no rectangles, otherwise one
     * blit per covered rectangle.
     */
    static void addBlit(class_11246 frame) {
        frame.method_71059();
        class_11231 setup = class_11231.method_70900(
                target.method_71639(),
                RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
        int[] r = rects;
        if (r == null) {
            frame.method_71996(new class_11241(
                    class_10799.field_59968, setup, IDENTITY, 0, 0, width, height, 0, 1, 1, 0, -1, null));
            return;
        }
        for (int i = 0; i < r.length; i += 4) {
            // Cell edges are clamped to the GUI size because the last column and row can extend
            // past it.
            int x0 = Math.min(width, r[i] * CELL), y0 = Math.min(height, r[i + 1] * CELL);
            int x1 = Math.min(width, r[i + 2] * CELL), y1 = Math.min(height, r[i + 3] * CELL);
            if (x1 <= x0 || y1 <= y0) continue;
            frame.method_71996(new class_11241(
                    class_10799.field_59968, setup, IDENTITY, x0, y0, x1, y1,
                    (float) x0 / width, (float) x1 / width,
                    1 - (float) y0 / height, 1 - (float) y1 / height, -1, null));
        }
    }

    /**
     * True when a draw may be redirected into the persistent canvas. Only the pipelines listed here are.
     */
    static boolean safe(RenderPipeline pipeline) {
        return pipeline == class_10799.field_56879
            || pipeline == class_10799.field_56883
            || pipeline == class_10799.field_59968
            || pipeline == class_10799.field_56887
            || pipeline == class_10799.field_61741
            || pipeline == class_10799.field_61742;
    }

    /**
     * Creates the canvas renderer on the first call once a canvas state exists; afterwards renders the
     * pending canvas draws into the target.
     */
    public static void renderBefore(class_11228 real, class_4597.class_4598 consumers,
                                    class_11659 queue, class_11684 dispatcher,
                                    GpuBufferSlice fogBuffer) {
        // The rendering guard stops a re-entrant call made while the canvas renderer itself is
        // drawing.
        if (rendering || broken || DISABLED) return;
        try {
            if (renderer == null) {
                if (state == null) return;
                renderer = new class_11228(
                        state, consumers, queue, dispatcher, List.of());
                return;
            }
            if (!dirty || target == null) return;
            // dirty is cleared before rendering, so a failure does not retry the same draws every
            // frame.
            dirty = false;
            rendering = true;
            RenderSystem.getDevice().createCommandEncoder()
                    .clearColorAndDepthTextures(target.method_30277(), 0, target.method_30278(), 1);
            renderer.method_70879();
            renderer.method_70890(fogBuffer);
            renders++;
            if (renders == 1) LOG.info("HUD canvas active ({}x{})", target.field_1482, target.field_1481);
        } catch (Throwable t) {
            fail("render", t);
        } finally {
            rendering = false;
        }
    }

    /**
     * broken is never reset, so enabled() stays false for the rest of the session.
     */
    private static void fail(String where, Throwable t) {
        // Disabled for the rest of the session: the HUD returns to the plain replay cache.
        broken = true;
        valid = false;
        dirty = false;
        LOG.warn("HUD canvas failed in {} - the HUD uses the plain replay cache for the rest of this session", where, t);
    }

    /**
     * The next ready() check fails until a later pass completes.
     */
    public static void invalidate() {
        valid = false;
    }
}
