package net.bravovan.velo.client.cosmetics;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Snow inside the snow-globe cape.
 *
 * Falling flakes are painted over the cape's animation frame into a texture of
 * its own per wearer, for up to eight wearers. A sharp change in the wearer's
 * movement shakes the globe.
 */
@Environment(EnvType.CLIENT)
public final class SnowGlobeCapes {

    private static final String ITEM_ID = "cape_snow_globe";

    private static final int MAX_WEARERS = 8;
    private static final long PAINT_EVERY_NANOS = 33_000_000L;

    /** Snow and texture state for one wearer. */
    @Environment(EnvType.CLIENT)
    private static final class Wearer {
        final int entityId;
        final SnowGlobeFlakes flakes;

        class_2960 id;
        AnimatedCapeAsset.SmoothTexture texture;
        int width;
        int height;

        double[] last;
        final double[][] speed = new double[3][3]; // the last three velocities
        int ticks;
        int quiet;

        long lastUsed;
        long lastPaint;
        long lastFrame = System.nanoTime();

        Wearer(int entityId) {
            this.entityId = entityId;
            // The seed comes from the entity id, so each wearer's snow is distinct but the same
            // every time that wearer is created.
            this.flakes = new SnowGlobeFlakes(entityId * 31L + 7);
        }
    }

    /** The change in velocity over three ticks that shakes the globe. */
    private static final double SHAKE = 4.6;

    private static final Map<Integer, Wearer> WEARERS = new HashMap<>();

    private SnowGlobeCapes() {
    }

    /**
     * The texture to render for this cape, or {@code fallback} to leave it
     * alone.
     *
     * Only applies when {@code fallback} is this cape's own animation texture.
     */
    public static class_2960 texture(CapeDefinition definition, int entityId, class_2960 fallback) {
        String source = definition.sourceItemId() != null
                ? definition.sourceItemId() : definition.id();
        // Copies of the cape are recognised by their source item id.
        if (!ITEM_ID.equals(source)) return fallback;

        AnimatedCapeAsset art = AnimatedCapeAsset.existing(definition.id());
        // Comparing against fallback keeps the overlay off when a different texture is being
        // drawn.
        if (art == null || !art.identifier().equals(fallback)) return fallback;

        long now = System.nanoTime();
        Wearer w = WEARERS.get(entityId);
        if (w == null) {
            // Past eight wearers, further entities just get the plain animation until an old
            // wearer expires.
            if (WEARERS.size() >= MAX_WEARERS) return fallback;
            w = new Wearer(entityId);
            WEARERS.put(entityId, w);
        }
        w.lastUsed = now;

        // The step is capped at 50 ms so a frame stall does not make the flakes jump.
        float dt = Math.min(0.05f, (now - w.lastFrame) / 1_000_000_000f);
        w.lastFrame = now;
        if (!w.flakes.active()) return fallback;
        w.flakes.step(dt);

        // A new texture is needed on first use and whenever the animation's size changes.
        if (w.texture == null || w.width != art.width() || w.height != art.height()) {
            create(w, art.width(), art.height());
            paint(w, art);
        } else if (now - w.lastPaint >= PAINT_EVERY_NANOS)
            paint(w, art);

        return w.id;
    }

    /**
     * Once per game tick: drops wearers not drawn for five seconds and feels
     * the movement of the others.
     */
    public static void tick() {
        long now = System.nanoTime();
        var it = WEARERS.entrySet().iterator();
        while (it.hasNext()) {
            Wearer w = it.next().getValue();
            // Wearers not drawn for 5 s are dropped and their texture is released from the texture
            // manager.
            if (now - w.lastUsed > 5_000_000_000L) {
                if (w.id != null)
                    class_310.method_1551().method_1531().method_4615(w.id);
                it.remove();
                continue;
            }
            feel(w, GazeTargets.position(w.entityId));
        }
    }

    private static void feel(Wearer w, double[] at) {
        // A missing position, or the first one seen, restarts the shake history.
        if (at == null || w.last == null) {
            w.last = at;
            w.ticks = 0;
            return;
        }

        // blocks per second; anything above 60 is a teleport, not a shake
        double vx = (at[0] - w.last[0]) * 20;
        double vy = (at[1] - w.last[1]) * 20;
        double vz = (at[2] - w.last[2]) * 20;
        w.last = at;
        // Compared squared to avoid a square root: above 3600 means above 60 blocks per second.
        if (vx * vx + vy * vy + vz * vz > 60 * 60) {
            w.ticks = 0;
            return;
        }

        // The ring slot about to be overwritten holds the velocity from three ticks ago; the first
        // three ticks have no history and give 0.
        double[] before = w.speed[w.ticks % 3];
        double change = w.ticks < 3 ? 0
                : Math.sqrt((vx - before[0]) * (vx - before[0])
                + (vy - before[1]) * (vy - before[1])
                + (vz - before[2]) * (vz - before[2]));
        before[0] = vx;
        before[1] = vy;
        before[2] = vz;
        w.ticks++;

        if (w.quiet > 0) w.quiet--;
        else if (change > SHAKE) {
            // Strength starts at 0.35 and reaches 1 when the change is about 3.9 above SHAKE: 4.6
            // + 3.9 = 8.5.
            w.flakes.shake((float) Math.min(1, 0.35 + (change - SHAKE) / 6));
            w.quiet = 5; // ignore the next few ticks after a shake
        }
    }

    private static void create(Wearer w, int width, int height) {
        // The id is kept per entity and reused; an old texture under it is released before the new
        // one is registered.
        if (w.id == null) w.id = class_2960.method_60655("velo-client", "cape_snow_" + w.entityId);
        else class_310.method_1551().method_1531().method_4615(w.id);

        w.width = width;
        w.height = height;
        w.texture = new AnimatedCapeAsset.SmoothTexture(
                () -> "snow globe cloak " + w.entityId, width, height);
        // Cleared to transparent before the first paint.
        w.texture.method_4525().method_4326(0, 0, width, height, 0);
        class_310.method_1551().method_1531().method_4616(w.id, w.texture);
    }

    /** Paints the current animation frame and the flakes over it, clipped to
     * the globe's area of the 64-texel-wide cape sheet. */
    private static void paint(Wearer w, AnimatedCapeAsset art) {
        class_1011 frame = art.currentFrame();
        class_1011 out = w.texture.method_4525();

        // start from the current animation frame
        frame.method_47594(out, 0, 0, 0, 0,
                Math.min(frame.method_4307(), w.width), Math.min(frame.method_4323(), w.height),
                false, false);

        // texture pixels per cape texel
        float texels = w.width / 64f;
        SnowGlobeFlakes f = w.flakes;
        for (int i = 0; i < 190; i++) {
            if (f.alpha[i] <= 0) continue;
            float cx = (6f + f.x[i]) * texels;
            float cy = (9f - f.y[i]) * texels;
            float radius = Math.max(0.75f, f.size[i] * texels);

            // Clipped to the globe's area: x from 1 to 11 texels and y from 1 to 17 texels, less
            // one pixel at the far edge.
            int x0 = Math.max((int) texels, (int) (cx - radius));
            int x1 = Math.min((int) (11f * texels) - 1, (int) (cx + radius) + 1);
            int y0 = Math.max((int) texels, (int) (cy - radius));
            int y1 = Math.min((int) (17f * texels) - 1, (int) (cy + radius) + 1);
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    float d = (float) Math.hypot(x + 0.5f - cx, y + 0.5f - cy) / radius;
                    if (d >= 1) continue;

                    // Alpha falls off toward the flake's edge and is full only in the inner part
                    // of its radius.
                    float a = f.alpha[i] * Math.min(1f, (1 - d) * 2.2f);
                    int dst = out.method_61940(x, y);
                    int r = (dst >> 16) & 255, g = (dst >> 8) & 255, b = dst & 255;
                    // blend toward a slightly blue white
                    r += Math.round((244 - r) * a);
                    g += Math.round((249 - g) * a);
                    b += Math.round((255 - b) * a);
                    // The destination's alpha is kept; only its colour moves toward the flake.
                    out.method_61941(x, y, (dst & 0xff000000) | (r << 16) | (g << 8) | b);
                }
            }
        }

        // Uploads the changed pixels to the GPU texture.
        w.texture.method_4524();
        w.lastPaint = System.nanoTime();
    }

}
