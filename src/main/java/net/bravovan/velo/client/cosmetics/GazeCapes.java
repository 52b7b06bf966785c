package net.bravovan.velo.client.cosmetics;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;

/**
 * The dragon-eye cape looks at the nearest other player within range of its wearer, and goes
 * back to the stock texture when nothing is near.
 *
 * <p>The gaze atlas holds a 7×3 grid of cells, one per direction; each wearer gets its own
 * canvas painted with a bilinear blend of the four cells nearest the current gaze.
 */
@Environment(EnvType.CLIENT)
public final class GazeCapes {
    private static final String ITEM_ID = "cape_dragon_eye";

    private GazeCapes() {
    }

    private static final int COLS = 7;
    private static final int ROWS = 3;
    private static final int MAX_WEARERS = 4;
    private static final double RANGE = 18.0;

    private static class_1011 atlas;
    private static int cellW, cellH;
    /** Size of the cape texture a cell is painted into: a cell covers 22×17 texels of the
        64×32 cape texture. */
    private static int fullW, fullH;
    private static final AtomicBoolean loading = new AtomicBoolean();

    /** Minimum time between repaints of one canvas. */
    private static final long PAINT_EVERY_NANOS = 90_000_000; // ≈11 repaints per second at most

    @Environment(EnvType.CLIENT)
    private static final class Wearer {
        final class_2960 id;
        final AnimatedCapeAsset.SmoothTexture texture;
        /** Smoothed gaze direction. */
        float gx, gy;
        /** Gaze last painted; starts out of range so the first paint always happens. */
        float paintedX = 9, paintedY = 9;
        long lastPaint;
        /** Last time a target was seen. */
        long lastTarget;
        long lastUsed;
        long lastFrame = System.nanoTime();
        Wearer(int entityId) {
            // One texture id per entity, so canvases of different wearers never overwrite each
            // other.
            this.id = class_2960.method_60655("velo-client", "cape_gaze_" + entityId);
            texture = new AnimatedCapeAsset.SmoothTexture(() -> "gaze cloak " + entityId, fullW, fullH);
            // Start from a fully transparent canvas.
            texture.method_4525().method_4326(0, 0, fullW, fullH, 0);
            // Registers the canvas at construction; tick must release it through the same id.
            class_310.method_1551().method_1531().method_4616(id, texture);
        }
    }

    private static final Map<Integer, Wearer> WEARERS = new HashMap<>();

    /** The texture to draw for this entity's cape: its own gaze canvas when it wears the dragon eye,
        the atlas is loaded and something is in view, the fallback otherwise. */
    public static class_2960 texture(CapeDefinition definition, int entityId, class_2960 fallback) {
        String itemId = definition.sourceItemId() != null ? definition.sourceItemId() : definition.id();
        if (!ITEM_ID.equals(itemId) || !ensureAtlas()) {
            return fallback;
        }
        long now = System.nanoTime();

        float[] target = GazeTargets.find(entityId, RANGE);
        Wearer w = WEARERS.get(entityId);
        if (w == null) {
            // A new canvas is created only once there is a target and fewer than four exist;
            // otherwise the stock cape is drawn.
            if (target == null || WEARERS.size() >= MAX_WEARERS) {
                return fallback; // canvases are limited
            }
            WEARERS.put(entityId, w = new Wearer(entityId));
        }
        w.lastUsed = now;

        // Capped at 0.1 s so a long pause between frames doesn't snap the gaze in one step.
        float dt = Math.min(0.1F, (now - w.lastFrame) / 1e9F);
        w.lastFrame = now;
        if (target != null) {
            w.lastTarget = now;
        }
        float tx = target != null ? target[0] : 0, ty = target != null ? target[1] : 0;
        // Frame-rate independent exponential smoothing: at 60 fps dt≈0.0167, k≈0.14 of the
        // remaining distance per frame.
        float k = 1 - (float) Math.exp(-dt * 9.0F); // smooth tracking of a moving target
        w.gx += (tx - w.gx) * k;
        w.gy += (ty - w.gy) * k;
        // Falls back only after 1.5 s without a target and once the gaze has drifted back near
        // centre; the canvas is kept until tick frees it.
        if (target == null && now - w.lastTarget > 1_500_000_000L && Math.abs(w.gx) + Math.abs(w.gy) < 0.05F) {
            return fallback; // settled back to the stock texture after a grace period
        }

        // Repaints at most every 90 ms and only when the gaze has moved more than 0.02 since the
        // last paint.
        if (now - w.lastPaint > PAINT_EVERY_NANOS && Math.abs(w.gx - w.paintedX) + Math.abs(w.gy - w.paintedY) > 0.02F) {
            paint(w);
            w.lastPaint = now;
        }
        return w.id;
    }

    /** Frees the canvases of wearers not drawn for five seconds. */
    public static void tick() {
        long now = System.nanoTime();
        Iterator<Map.Entry<Integer, Wearer>> it = WEARERS.entrySet().iterator();
        while (it.hasNext()) {
            Wearer w = it.next().getValue();
            // Five seconds undrawn frees both the texture registration and the slot under
            // MAX_WEARERS.
            if (now - w.lastUsed > 5_000_000_000L) {
                class_310.method_1551().method_1531().method_4615(w.id);
                it.remove();
            }
        }
    }

    /** True once the gaze atlas is loaded; otherwise starts decoding it on a virtual thread as soon
        as its file is cached, so the render thread never waits on it. */
    private static boolean ensureAtlas() {
        if (atlas != null) {
            return true;
        }
        if (loading.get()) {
            return false;
        }
        String sha = CosmeticsCatalog.item(ITEM_ID).map(i -> i.files().get("gaze")).orElse(null);
        Path file = sha == null ? null : CosmeticsCatalog.file(sha);
        // compareAndSet stops two render frames from starting two decodes; on failure loading is
        // reset so a later frame retries.
        if (file != null && loading.compareAndSet(false, true)) {
            Thread.ofVirtual().name("velo-gaze-atlas").start(() -> {
                try (InputStream in = Files.newInputStream(file)) {
                    BufferedImage source = ImageIO.read(in);
                    // The atlas is 7 cells of 22 texels wide, e.g. a 1540-px source → 10 source
                    // pixels per cape texel.
                    int texels = source.getWidth() / COLS / 22; // source pixels per cape texel
                    class_1011 image = GifDecoder.shrunkForCape(source, texels);
                    // The sizes and the atlas are published on the client thread, atlas last, so
                    // paint never sees the atlas with stale cell sizes.
                    class_310.method_1551().execute(() -> {
                        cellW = image.method_4307() / COLS;
                        cellH = image.method_4323() / ROWS;
                        // Scales the canvas so a cell fills its 22×17 corner of a 64×32 cape, e.g.
                        // cellW 22 → fullW 64.
                        fullW = cellW * 64 / 22;
                        fullH = cellH * 32 / 17;
                        atlas = image;
                    });
                } catch (Exception e) {
                    BravoVan.LOGGER.warn("Couldn't load the gaze atlas: {}", e.toString());
                    loading.set(false);
                }
            });
        }
        return false;
    }

    /** Bilinear blend of the four atlas cells nearest the wearer's gaze. */
    private static void paint(Wearer w) {
        // Gaze → column/row grid space (row 0 = looking up).
        float fx = (Math.max(-1, Math.min(1, w.gx)) + 1) / 2 * (COLS - 1);
        float fy = (1 - (Math.max(-1, Math.min(1, w.gy)) + 1) / 2) * (ROWS - 1);
        // Clamped so c0+1 and r0+1 stay in the grid; at gx=1, fx=6 gives c0=5 and ax=1, i.e. all
        // weight on the last column.
        int c0 = Math.min(COLS - 2, (int) fx), r0 = Math.min(ROWS - 2, (int) fy);
        float ax = fx - c0, ay = fy - r0;
        float w00 = (1 - ax) * (1 - ay), w10 = ax * (1 - ay), w01 = (1 - ax) * ay, w11 = ax * ay;

        int x0 = c0 * cellW, y0 = r0 * cellH, x1 = x0 + cellW, y1 = y0 + cellH;
        class_1011 out = w.texture.method_4525();
        for (int y = 0; y < cellH; y++) {
            for (int x = 0; x < cellW; x++) {
                int p00 = atlas.method_61940(x0 + x, y0 + y), p10 = atlas.method_61940(x1 + x, y0 + y);
                int p01 = atlas.method_61940(x0 + x, y1 + y), p11 = atlas.method_61940(x1 + x, y1 + y);
                out.method_61941(x, y, blend(p00, p10, p01, p11, w00, w10, w01, w11));
            }
        }
        w.texture.method_4524();
        w.paintedX = w.gx;
        w.paintedY = w.gy;
    }

    private static int blend(int a, int b, int c, int d, float wa, float wb, float wc, float wd) {
        int r = Math.round(((a >> 16) & 255) * wa + ((b >> 16) & 255) * wb + ((c >> 16) & 255) * wc + ((d >> 16) & 255) * wd);
        int g = Math.round(((a >> 8) & 255) * wa + ((b >> 8) & 255) * wb + ((c >> 8) & 255) * wc + ((d >> 8) & 255) * wd);
        int b2 = Math.round((a & 255) * wa + (b & 255) * wb + (c & 255) * wc + (d & 255) * wd);
        // Alpha is forced opaque; the four weights sum to 1, so the min only guards rounding.
        return 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b2);
    }

}
