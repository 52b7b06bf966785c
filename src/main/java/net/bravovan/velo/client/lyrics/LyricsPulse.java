package net.bravovan.velo.client.lyrics;

import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9920;
import net.minecraft.class_9960;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.util.ClientCompat;

/** Drives the lyrics beat effects: the parameters go into a small dynamic texture that the
 *  lyrics_pulse post effect reads. */
@Environment(EnvType.CLIENT)
public final class LyricsPulse {
    private static final class_2960 EFFECT = class_2960.method_60655("velo-client", "lyrics_pulse");
    private static final class_2960 PARAMS_ID = class_2960.method_60655("velo-client", "textures/effect/lyrics_pulse_params.png");
    private static final class_9920 POOL = new class_9920(3);
    private static class_279 processor;
    private static class_1043 texture;
    /**
     * Once set, effects stay off until restart; volatile because it may be read off the render
     * thread.
     */
    private static volatile boolean broken;
    private static float envelope;
    /**
     * Long.MIN_VALUE means no previous playback time, so the next frame cannot fire a line hit.
     */
    private static long lastNow = Long.MIN_VALUE;
    private static long lastNanos;
    // Dev hook: hold full strength so all effects are visible at once.
    private static final boolean HOLD = Boolean.getBoolean("velo.lyricsPulseHold");

    private LyricsPulse() {
    }

    // Continuous pulse, driven by the beat: the envelope Scale/Bounce react to.
    private static int seenBeats = -1; // -1 until the first beat count is seen
    private static float bounce; // decaying 0..1
    private static float shakeX;
    private static float shakeY;
    // Re-rolled on every hit.
    private static int seed;
    private static final Random RANDOM = new Random();

    /** The size multiplier Bounce wants. */
    public static float bounceScale() {
        // Full bounce enlarges the text by 7 percent.
        return 1f + bounce * 0.07f;
    }

    /** Feeds the envelope from BeatTracker's beats (or from lyric line starts when there is
     *  no beat source) and runs whatever effects are enabled this frame. */
    public static void applyIfActive() {
        LyricsStyle style = LyricsModule.style;
        // Resetting here stops a stale envelope from flashing when effects are turned back on.
        if (!style.beatSync || !LyricsModule.visibleNow()) {
            envelope = 0;
            bounce = 0;
            lastNow = Long.MIN_VALUE;
            return;
        }
        long nanos = System.nanoTime();
        float dt = lastNanos == 0 ? 0.016f : Math.min(0.1f, (nanos - lastNanos) / 1e9f);
        lastNanos = nanos;
        boolean everyBeat = "Every beat".equals(style.beatTrigger);
        // Request beat tracking every frame.
        BeatTracker.request();
        if (!BeatTracker.unavailable()) {
            int beats = BeatTracker.beats();
            // The first beat count seen is only recorded, so a count carried over from before
            // never triggers a hit.
            if (seenBeats >= 0 && beats != seenBeats) {
                // Stronger beats kick the bounce harder.
                float strength = Math.max(0.6f, Math.min(1.6f, BeatTracker.strength()));
                bounce = Math.max(bounce, Math.min(1f, strength * 0.8f));
                // In "Every beat" mode ordinary beats hit at 0.55; big beats always hit at full
                // power.
                if (everyBeat || BeatTracker.big()) {
                    hit(BeatTracker.big() ? 1f : 0.55f);
                }
            }
            seenBeats = beats;
        } else {
            // No beat source on this system: fall back to firing on lyric lines.
            boolean demo = LyricsModule.studioOpen;
            List<LyricsFetcher.Line> lines = LyricsSync.lines(demo);
            long now = LyricsSync.now(demo, style.offsetMs);
            if (lines != null && lineStarted(lines, lastNow, now)) {
                bounce = 1f;
                hit(0.8f);
            }
            lastNow = now;
        }
        // Exponential decay of the envelope and the bounce.
        envelope *= (float) Math.exp(-dt / 0.16);
        bounce *= (float) Math.exp(-dt / 0.12);
        if (HOLD) envelope = 1f;
        if (!style.beatBounce) bounce = 0f;
        // Below 1 percent the pass is skipped entirely, saving a full-screen post effect.
        if (envelope < 0.01f || broken) return;
        float e = envelope * (float) style.beatStrength;
        try {
            class_310 client = class_310.method_1551();
            // Effect centre: roughly where the lyrics sit on screen.
            float cx = 0.5f;
            float cy = style.world3d() ? (style.sky() ? 0.62f : 0.5f)
                : "Top".equals(style.screenSpot) ? 0.85f : "Center".equals(style.screenSpot) ? 0.6f : 0.2f;
            // A 55 rad/s sine, about 8.75 Hz, makes the shake oscillate instead of drifting.
            float wobble = (float) Math.sin((nanos / 1e9) * 55.0);
            upload(client,
                style.fxZoom ? Math.min(1f, e * 0.5f) : 0f,
                style.fxSplit ? Math.min(1f, e * 0.6f) : 0f,
                style.fxFlash ? Math.min(1f, e * 0.4f) : 0f,
                style.fxGlitch ? Math.min(1f, e * 0.8f) : 0f,
                cx, cy,
                style.fxShake ? 0.5f + shakeX * e * wobble * 0.5f : 0.5f,
                style.fxShake ? 0.5f + shakeY * e * wobble * 0.5f : 0.5f,
                seed);
            // The post effect is not loaded during a resource reload, while it may be replaced.
            if (ClientCompat.reloadingResources()) return;
            processor = load(client, EFFECT);
            if (processor == null) return;
            processor.method_1258(client.method_1522(), POOL);
            POOL.method_61947();
        } catch (Throwable t) {
            broken = true;
            BravoVan.LOGGER.error("Lyrics beat effects failed to render - turning them off for this session", t);
        }
    }

    /** Kicks the envelope and rolls a fresh shake direction and seed. */
    private static void hit(float power) {
        // max, so a weaker hit never cuts a stronger one short.
        envelope = Math.max(envelope, power);
        double a = RANDOM.nextDouble() * Math.PI * 2;
        shakeX = (float) Math.cos(a);
        shakeY = (float) Math.sin(a);
        // The seed fits one byte, which is what the params texture stores.
        seed = RANDOM.nextInt(256);
    }

    private static boolean lineStarted(List<LyricsFetcher.Line> lines, long from, long to) {
        // A long hitch must not replay every line it skipped, nor a seek fire a phantom hit.
        if (from == Long.MIN_VALUE || to <= from || to - from > 1500) return false;
        for (LyricsFetcher.Line line : lines) {
            // Blank lines mark instrumental gaps and never fire a hit.
            if (line.startMs() > from && line.startMs() <= to && line.text() != null && !line.text().isBlank()) return true;
        }
        return false;
    }

    private static class_279 load(class_310 client, class_2960 id) {
        return client.method_62887().method_62941(id, class_9960.field_53902);
    }

    private static void upload(class_310 client, float zoom, float split, float flash, float glitch,
                               float cx, float cy, float sx, float sy, int seed) {
        if (texture == null) {
            // A 4x1 image; only texels 0 to 2 are written.
            texture = new class_1043(() -> "velo-lyrics-pulse", new class_1011(4, 1, false));
            client.method_1531().method_4616(PARAMS_ID, texture);
        }
        class_1011 image = texture.method_4525();
        // Texel 0, high to low byte: glitch, zoom, split, flash
        image.method_61941(0, 0, (toByte(glitch) << 24) | (toByte(zoom) << 16) | (toByte(split) << 8) | toByte(flash));
        // Texel 1, high to low byte: shake y, centre x, centre y, shake x (0.5 = no shake)
        image.method_61941(1, 0, (toByte(sy) << 24) | (toByte(cx) << 16) | (toByte(cy) << 8) | toByte(sx));
        // Texel 2: seed in the second-highest byte
        image.method_61941(2, 0, 0xFF000000 | ((seed & 0xFF) << 16));
        // Changes reach the GPU only on this upload.
        texture.method_4524();
    }

    private static int toByte(float v) {
        // Values are clamped to 0..1 before scaling, so 0.5 becomes 128.
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
