package net.bravovan.velo.client.lyrics;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.pvp.PvpCompat;

import org.joml.Matrix4f;

/**
 * The in-world surface of Lyrics Mode: each frame the shared
 * {@link LyricsRenderer} pipeline produces glyph layers, this class turns every
 * layer into a pose matrix, and the glyphs are submitted through the text
 * command queue.
 */
@Environment(EnvType.CLIENT)
final class LyricsWorld {

    /**
     * Packed light with both block and sky light at their maximum, so lyrics ignore world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Set by fail(); once true, drawing stays off for the rest of the session.
     */
    private static boolean failed;
    private static long lastNanos;

    /** One layer ready to submit: a finished pose matrix and a finished glyph. */
    @Environment(EnvType.CLIENT)
    private static final class Piece {
        final Matrix4f pose = new Matrix4f();
        class_2561 glyph;
        float x, y;
        int color;

        Matrix4f pose() { return pose; }
        class_2561 glyph() { return glyph; }
        float x() { return x; }
        float y() { return y; }
        int color() { return color; }
    }

    /** Reused across frames so steady state allocates nothing. */
    private static final List<Piece> POOL = new ArrayList<>();
    private static final Matrix4f LETTER = new Matrix4f();
    private static final Matrix4f LAYER = new Matrix4f();
    /**
     * Keyed by identity, so only the same glyph object hits the cache; equal but distinct texts
     * convert again.
     */
    private static final IdentityHashMap<class_2561, Object> ORDERED = new IdentityHashMap<>();
    private static Object lastGlyph;
    private static Object lastOrdered;

    /** The current frame's pieces. */
    private static final List<Piece> FRAME = new ArrayList<>();

    private static Piece piece(Matrix4f pose, class_2561 glyph, float x, float y, int color) {
        // Slots are reused by index, so the piece returned is overwritten by a later frame;
        // callers must not keep it past this frame.
        Piece slot = FRAME.size() < POOL.size() ? POOL.get(FRAME.size()) : null;
        if (slot == null) {
            slot = new Piece();
            POOL.add(slot);
        }
        // The pose is copied in because LETTER and LAYER are reused for every glyph.
        slot.pose.set(pose);
        slot.glyph = glyph;
        slot.x = x;
        slot.y = y;
        slot.color = color;
        FRAME.add(slot);
        return slot;
    }

    private LyricsWorld() {}

    /** Build this frame's pieces, or leave the list empty when nothing is shown. */
    private static List<Piece> collect() {
        FRAME.clear();
        List<Piece> pieces = FRAME;
        if (!LyricsModule.showing3d()) return pieces;

        double[] cam = LyricsMc.cameraPosition();
        float[] rot = PvpCompat.cameraRotation();
        if (cam == null || rot == null) return pieces;

        long nanos = System.nanoTime();
        // The first frame assumes about 16 ms, and gaps are capped at 0.1 s so a stall doesn't
        // make animations jump.
        float dt = lastNanos == 0 ? 0.016f : Math.min(0.1f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;
        LyricsStyle st = LyricsModule.style;

        LyricsRenderer.frame((basis, glyph, width, cx, cy, dz, rotation, scaleX, scaleY, color, alpha, style) -> {
            // Nearly invisible glyphs are skipped.
            int baseA = Math.round(LyricsRenderer.clamp(alpha) * (color >>> 24 & 0xFF));
            // Alpha is the style alpha times the colour's own alpha byte, e.g. 0.5 × 255 rounds to
            // 128; anything under 5 is skipped.
            if (baseA < 5) return;

            // The glyph's frame in world space: the basis rotated by the roll,
            // scaled by the basis scale and the letter squash; the translation is
            // the glyph's anchor point, then the glyph is centred on it.
            float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
            double s = basis.s;
            float xx = (float) ((basis.rx * cos - basis.ux * sin) * s * scaleX);
            float xy = (float) ((basis.ry * cos - basis.uy * sin) * s * scaleX);
            float xz = (float) ((basis.rz * cos - basis.uz * sin) * s * scaleX);
            float yx = (float) ((-basis.rx * sin - basis.ux * cos) * s * scaleY);
            float yy = (float) ((-basis.ry * sin - basis.uy * cos) * s * scaleY);
            float yz = (float) ((-basis.rz * sin - basis.uz * cos) * s * scaleY);
            float zx = (float) (basis.nx * s), zy = (float) (basis.ny * s), zz = (float) (basis.nz * s);
            double px = basis.ax + basis.rx * cx * s - basis.ux * cy * s + basis.nx * dz * s;
            double py = basis.ay + basis.ry * cx * s - basis.uy * cy * s + basis.ny * dz * s;
            double pz = basis.az + basis.rz * cx * s - basis.uz * cy * s + basis.nz * dz * s;

            Matrix4f m = LETTER.set(xx, xy, xz, 0, yx, yy, yz, 0, zx, zy, zz, 0,
                    (float) px, (float) py, (float) pz, 1).translate(-width / 2f, -4.5f, 0);

            // Effect layers are pushed a small, distance-scaled step along the
            // glyph's normal so they don't z-fight the glyph itself.
            double dist = Math.sqrt(px * px + py * py + pz * pz);
            // The gap grows with distance but never drops below 0.0025 world units; dividing by
            // the basis scale turns it into glyph units, and s is floored to avoid dividing by
            // zero.
            float gap = (float) (Math.max(0.0025, dist * 0.00018) / Math.max(0.0001, s));
            int[] left = {LyricsRenderer.effectLayers(style)};
            float half = 4.5f;
            LyricsRenderer.effects(style, alpha, (ox, oy, es, tint, ea) -> {
                // Layers drawn first sit furthest out along the normal, and each following one
                // sits a gap closer to the glyph.
                float z = gap * left[0]--;
                int a = Math.round(LyricsRenderer.clamp(ea) * (tint >>> 24 & 0xFF));
                if (a < 20) return;
                // Unscaled layers keep the glyph's matrix and pass their offset as
                // the draw position; scaled layers grow from the glyph's centre.
                Matrix4f pose = es == 1 ? LAYER.set(m).translate(0, 0, z)
                        : LAYER.set(m).translate(width / 2f + ox, half + oy, z).scale(es, es, 1)
                                .translate(-width / 2f, -half, 0);
                piece(pose, glyph, es == 1 ? ox : 0, es == 1 ? oy : 0, a << 24 | (tint & 0xFFFFFF));
            });
            // The glyph itself is added after its effect layers, so it is submitted last.
            piece(m, glyph, 0, 0, baseA << 24 | (color & 0xFFFFFF));
        }, st, LyricsModule.studioOpen, new double[]{ cam[0], cam[1], cam[2], rot[0] }, 0, 0, dt, true);
        return pieces;
    }

    /** Hooks drawing into the world render pass after entities. */
    static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            if (failed) return;
            try {
                // Any runtime or linkage error turns 3D drawing off instead of being thrown every
                // frame.
                submit(context.matrices(), context.commandQueue());
            } catch (RuntimeException | LinkageError e) {
                fail(e);
            }
        });
    }

    private static void submit(class_4587 matrices, class_11659 queue) {
        List<Piece> pieces = collect();
        if (pieces.isEmpty()) return;
        // Always full brightness; drawn see-through only when the style asks for it.
        class_327.class_6415 mode = LyricsModule.style.seeThrough()
                ? class_327.class_6415.field_33994
                : class_327.class_6415.field_33993;
        for (Piece item : pieces) {
            // Each piece is pushed and popped so its pose never carries over to the next piece.
            matrices.method_22903();
            matrices.method_23760().method_23761().mul(item.pose());
            queue.method_73478(matrices, item.x(), item.y(), ordered(item.glyph()),
                    false, mode, FULL_BRIGHT, item.color(), 0, 0);
            matrices.method_22909();
        }
    }

    /** Glyph texts are reused every time they're drawn: convert each only once. */
    private static class_5481 ordered(class_2561 glyph) {
        // Consecutive pieces often share a glyph, so the last result is kept outside the map
        // lookup.
        if (glyph != lastGlyph) {
            // The cache is cleared once it passes 4000 entries so it can't grow without bound.
            if (ORDERED.size() > 4000) ORDERED.clear();
            lastGlyph = glyph;
            lastOrdered = ORDERED.computeIfAbsent(glyph, class_2561::method_30937);
        }
        return (class_5481) lastOrdered;
    }

    private static void fail(Throwable t) {
        if (!failed) {
            failed = true;
            BravoVan.LOGGER.warn("Lyrics: 3D drawing failed - turned off for this session", t);
        }
    }
}
