package net.bravovan.velo.client.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;

import org.joml.Matrix3x2f;

/**
 * Renders the kill-effect previews in the GUI using the atlas sprites.
 *
 * Every particle is projected first, then all pieces are sorted by depth and
 * drawn back to front, with the flat figure drawn once among them: far
 * particles end up behind the figure, near ones on top of it.
 */
@Environment(EnvType.CLIENT)
public final class KillFxGuiRenderer {

    private static final class_2960 ATLAS = class_2960.method_60655("velo-client", "textures/cosmetics/aura/atlas.png");
    // The atlas is 8 x 8 cells of 256px.
    private static final int CELL = 256;
    private static final int ATLAS_W = 2048;
    private static final int ATLAS_H = 2048;
    // A fixed ~16° camera tilt for a slight isometric read.
    private static final double PITCH = Math.toRadians(16.0);

    @Environment(EnvType.CLIENT)
    private static final class Piece {
        final float depth;
        final Matrix3x2f map;
        final int cell;
        final int argb;

        Piece(float depth, Matrix3x2f map, int cell, int argb) {
            this.depth = depth;
            this.map = map;
            this.cell = cell;
            this.argb = argb;
        }
    }

    private KillFxGuiRenderer() {
    }

    /**
     * Drives one kind for a preview and rolls a fresh burst from time to time, so
     * the preview always shows particles flying. Kept by the caller per card.
     */
    @Environment(EnvType.CLIENT)
    public static final class Loop {
        private final KillFxEffects.Kind kind;
        private KillFxEffects.Burst burst;
        private long lastNanos;
        private float idle;
        private boolean restarted;

        public Loop(KillFxEffects.Kind kind) {
            this.kind = kind;
        }

        // Forget any in-flight burst and leave a short gap before the next one.
        public void restart() {
            this.burst = null;
            this.idle = 0.3f;
        }

        // True exactly once each time a fresh burst is rolled.
        public boolean justStarted() {
            boolean r = restarted;
            restarted = false;
            return r;
        }

        KillFxEffects.Burst step(AuraEffects.Settings cfg, double yaw) {
            long now = System.nanoTime();
            // The first step after a reset measures 0, and a long stall such as a hidden screen is
            // clamped to 0.1 s so the burst does not jump ahead.
            float dt = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
            lastNanos = now;
            if (burst == null || burst.done()) {
                // Pause between bursts so the eye can see each one start and finish.
                idle += dt;
                // The first burst waits 0.35 s of idle time, and later ones wait 0.70 s after the
                // previous burst is done. While waiting, the finished burst is returned without an
                // update.
                if ((burst == null && idle >= 0.35f) || (burst != null && idle >= 0.70f)) {
                    // Toward the viewer: yaw points the character, camera shoots from +Z.
                    burst = new KillFxEffects.Burst(kind, now).facing(Math.sin(yaw), Math.cos(yaw));
                    idle = 0;
                    restarted = true;
                } else {
                    return burst;
                }
            }
            burst.update(dt, cfg);
            return burst;
        }
    }

    // yaw (radians) turns the character; scale maps world units to pixels; (cx, feetY) is
    // where the feet sit. Everything is drawn from this same transform, so the
    // particles and the body stay registered as the model turns.
    public static void draw(class_332 graphics, Loop loop, AuraEffects.Settings cfg,
                            float cx, float feetY, float scale, double yaw) {
        KillFxEffects.Burst burst = loop.step(cfg, yaw);
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(PITCH), sp = (float) Math.sin(PITCH);

        List<Piece> pieces = new ArrayList<>();
        if (burst != null) {
            burst.draw(cfg, new AuraEffects.Out() {
                // Model space (y up) -> screen, rotated by yaw and tilted by the pitch.
                private float[] project(float x, float y, float z) {
                    float xr = x * cy - z * sy;       // screen x
                    float zr = x * sy + z * cy;       // depth axis (positive = toward camera)
                    float sx = cx + xr * scale;
                    // Screen y grows downward, so height is subtracted. Depth nudges the point up
                    // by sin(pitch) to give the tilted view.
                    float syo = feetY - (y * cp - zr * sp) * scale;
                    return new float[] {sx, syo, zr};
                }

                private void add(float depth, float ox, float oy, float ux, float uy, float vx, float vy,
                                 int cell, int rgb, float alpha) {
                    // Near-invisible pieces are dropped, and alpha above 1 is clamped before it is
                    // packed into the top byte.
                    if (alpha <= 0.02f) return;
                    int a = Math.round(Math.min(1f, alpha) * 255);
                    // The map's columns are the two edge vectors and its translation is the
                    // top-left corner, so the unit square lands on the projected parallelogram.
                    pieces.add(new Piece(depth, new Matrix3x2f(ux, uy, vx, vy, ox, oy), cell, (a << 24) | (rgb & 0xFFFFFF)));
                }

                @Override
                public void sprite(float x, float y, float z, float size, int rgb, float alpha, int cell) {
                    sprite(x, y, z, size, rgb, alpha, cell, 0f);
                }

                @Override
                public void sprite(float x, float y, float z, float size, int rgb, float alpha, int cell, float rollRad) {
                    if (size <= 0.001f) return;
                    float[] p = project(x, y, z);
                    float h = size * scale;
                    float ca = (float) Math.cos(rollRad), sa = (float) Math.sin(rollRad);
                    // Upright shapes keep world "up"; the others are squashed by the tilt.
                    boolean upright = AuraEffects.upright(cell);
                    float vyMul = upright ? 1f : sp;
                    // Each edge is 2h long, so size acts as a half-extent. The corner is offset by
                    // half the summed edges so the quad is centred on the projected point.
                    float ux = 2f * h * ca, uy = 2f * h * (-sa) * vyMul;
                    float vx = 2f * h * sa, vy = 2f * h * ca * vyMul;
                    add(p[2], p[0] - (ux + vx) / 2f, p[1] - (uy + vy) / 2f, ux, uy, vx, vy,
                            AuraEffects.cell(cell), rgb, alpha);
                }

                @Override
                public void beam(float x1, float y1, float z1, float x2, float y2, float z2,
                                 float width, int rgb, float alpha) {
                    float[] a = project(x1, y1, z1);
                    float[] b = project(x2, y2, z2);
                    float dx = b[0] - a[0], dy = b[1] - a[1];
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    // Ends that project within 0.01 px give no direction to build the
                    // perpendicular from.
                    if (len < 0.01f) return;
                    float w = width * scale;
                    // The perpendicular has length w. The quad runs from a to b with the width
                    // centred on the line. Cell 2 is always used for beams.
                    float px = -dy / len * w, py = dx / len * w;
                    add((a[2] + b[2]) / 2, a[0] - px / 2, a[1] - py / 2, px, py, dx, dy, 2, rgb, alpha);
                }

                @Override
                public void panel(float x, float y, float z, float width, float height,
                                  float nx, float nz, int cell, int rgb, float alpha) {
                    // The tangent is the normal rotated a quarter turn in the XZ plane, scaled to
                    // half the width.
                    float tx = -nz * width / 2, tz = nx * width / 2;
                    float[] q = new float[] {
                            x + tx, y + height / 2, z + tz,
                            x + tx, y - height / 2, z + tz,
                            x - tx, y - height / 2, z - tz,
                            x - tx, y + height / 2, z - tz
                    };
                    quad(q, cell, rgb, alpha);
                }

                @Override
                public void quad(float[] q, int cell, int rgb, float alpha) {
                    float[] c0 = project(q[0], q[1], q[2]);   // top-left
                    float[] c1 = project(q[3], q[4], q[5]);   // bottom-left
                    float[] c3 = project(q[9], q[10], q[11]); // top-right
                    // The fourth corner is implied, since the matrix can only draw a
                    // parallelogram. Depth is the mean of the three projected corners.
                    add((c0[2] + c1[2] + c3[2]) / 3f, c0[0], c0[1], c3[0] - c0[0], c3[1] - c0[1], c1[0] - c0[0], c1[1] - c0[1], cell, rgb, alpha);
                }
            });
        }

        // Back to front. Pieces are drawn in sorted order, doing the body once
        // among them: a far particle sinks behind the body, a near one overdraws it.
        pieces.sort((a, b) -> Float.compare(a.depth, b.depth));
        // With no burst yet, t is 0, so the body is drawn at full alpha.
        float t = burst == null ? 0 : burst.time();
        // The body fades out over the first fifth of a second of the burst.
        int figure = Math.round(255 * Math.max(0f, 1f - t * 5f));
        // After 0.2 s the alpha reaches 0 and the body is skipped entirely. For example, t = 0.1
        // gives 255 * 0.5, which rounds to 128.
        boolean bodyDrawn = figure <= 0;

        for (Piece p : pieces) {
            // Depth is positive toward the camera, so the body slots in just before the first
            // piece in front of the model plane. Pieces at depth 0 or less stay behind it.
            if (!bodyDrawn && p.depth > 0f) { body(graphics, cx, feetY, scale, figure); bodyDrawn = true; }
            graphics.method_51448().pushMatrix();
            graphics.method_51448().mul(p.map);
            // This samples a 1x1 texel half a pixel into the cell and stretches it over the unit
            // square that p.map places. The whole piece is tinted by argb from one texel per cell.
            graphics.method_25293(class_10799.field_56883, ATLAS,
                    0, 0, p.cell % 8 * CELL + 0.5f, p.cell / 8 * CELL + 0.5f, 1, 1, 255, 255, ATLAS_W, ATLAS_H, p.argb);
            graphics.method_51448().popMatrix();
        }
        // If every piece lies behind the body, or there are no pieces, the body still goes on top
        // last.
        if (!bodyDrawn) body(graphics, cx, feetY, scale, figure);
    }

    // A flat block-person silhouette with the given alpha.
    private static void body(class_332 graphics, float cx, float feetY, float scale, int alpha) {
        int a = alpha << 24;
        // One model pixel is scale/16, so the 32-pixel-tall figure spans 2 world units above the
        // feet.
        float p = scale / 16f;
        float r = p;
        roundRect(graphics, cx, feetY, -4, -32, 8, 8, p, r, 0x2a2a34, a);   // head
        roundRect(graphics, cx, feetY, -4, -24, 8, 12, p, r * 0.6f, 0x2a2a34, a); // torso
        roundRect(graphics, cx, feetY, -8, -24, 4, 12, p, r * 0.6f, 0x24242d, a); // left arm
        roundRect(graphics, cx, feetY, 4, -24, 4, 12, p, r * 0.6f, 0x24242d, a);  // right arm
        roundRect(graphics, cx, feetY, -4, -12, 8, 12, p, r * 0.6f, 0x26262f, a); // legs
    }

    private static void roundRect(class_332 graphics, float cx, float feetY, int ox, int oy, int w, int h, float p, float radius, int rgb, int a) {
        float x = cx + ox * p, y = feetY + oy * p;
        VeloDraw.fillRounded(graphics, x, y, w * p, h * p, radius, a | rgb);
    }
}
