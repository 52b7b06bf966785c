package net.bravovan.velo.client.cosmetics.aura;
import java.util.Random;

/** Procedural aura effects, drawn through the {@link Out} primitives from the elapsed
 *  time and the user settings. */
public final class AuraEffects {

    /** Colour setting that cycles through hues instead of using a palette entry. */
    public static final int RAINBOW = AuraEffects.PALETTE.length + 1;

    /** A single simulated particle. */
    private static final class P {
        double x;
        double y;
        double z;
        float vx;
        float vy;
        float vz;
        float age;
        float life;
        float size;
        float seed;
        int shape;
        float rot;
        float spin;
        int tint;
    }

    // ------------------------------------------------------------------------
    // Emitter -- per-aura state (time, particles, audio bars) and the draw
    // routines for each kind.
    // ========================================================================

    public static final class Emitter {
        private final Kind kind;
        private final java.util.Random random = new java.util.Random();
        private float time;
        private static final int LUCKY_BLOCKS = 3;
        private static final float LUCKY_POP = 2.6f;
        private final float[] barLevel = new float[32], barPeak = new float[32];
        private float ground;

        // -- Soul Furnace -----------------------------------------------------

        private void drawSoul(Settings s, Out out) {
            float sz = s.size();
            int n = wispCount(s);
            for (int i = 0; i < n; i++) {
                // Draws from the oldest sample (k = 12, 0.54 s back) to the newest so nearer trail
                // sprites lie on top.
                for (int k = 12; k >= 1; k--) {
                    float[] q = wisp(i, n, time - k * 0.045f, s);
                    // Older trail samples fade: k = 1 gives about 0.92, k = 12 about 0.08.
                    float fade = 1f - k / 13f;
                    out.sprite(q[0], q[1] + k * 0.012f, q[2], (0.08f + k * 0.012f) * sz,
                        color(kind, s, (0.3f + 0.7f * k / 12f), (float) i / n, time), 0.30f * fade, 6, k * 0.5f + time);
                }
                float[] p = wisp(i, n, time, s);
                float flicker = 0.9f + 0.1f * sin(time * 19f + i * 5);
                int c = color(kind, s, 0.25f, (float) i / n, time);
                // wisp: soft halo, flickering flame body and a white-hot core
                out.sprite(p[0], p[1], p[2], 0.30f * sz, color(kind, s, 0.7f, (float) i / n, time), 0.30f, 0);
                out.sprite(p[0], p[1] + 0.05f * sz, p[2], 0.17f * sz * flicker, c, 0.95f, 522);
                out.sprite(p[0], p[1], p[2], 0.06f * sz, mix(c, 0xFFFFFF, 0.7f), 0.9f, 0);
            }
            // ground glow and a ring of flame licks around it
            out.sprite(0, 0.03f, 0, 1.25f * sz, color(kind, s, 1f, 0f, time), 0.2f + 0.05f * sin(time * 1.7f), 2);
            for (int i = 0; i < 18; i++) {
                float a = i * (float) (Math.PI * 2) / 18 + time * 0.2f;
                // Each lick's height varies between 0.07 and 0.11 times size, with the i % 5 term
                // giving five different flicker speeds.
                float h = (0.07f + 0.04f * (0.5f + 0.5f * sin(time * (9 + i % 5) + i * 3))) * sz;
                out.sprite(0.62f * sz * cos(a), h * 0.8f, 0.62f * sz * sin(a), h,
                    color(kind, s, 0.15f + 0.6f * (i % 3 / 2f), (float) i / 18, time), 0.75f, 522);
            }
        }

        // -- Spirit Butterflies ----------------------------------------------

        private static int butterflyCount(Settings s) {
            // Density 1 gives 5 butterflies; the result is clamped to 2 to 8 whatever the density.
            return Math.max(2, Math.min(8, Math.round(5f * (0.5f + 0.5f * s.density()))));
        }

        /** Position of butterfly {@code i} at {@code tt}: a wobbling orbit around the
         *  player, bobbing up and down. */
        private static float[] butterfly(int i, Settings s, float tt) {
            // Even and odd butterflies orbit in opposite directions.
            float dir = (i % 2 == 0) ? 1f : -1f;
            float a = tt * 0.55f * dir + i * 2.4f + 0.4f * sin(tt * 0.9f + i);
            float r = (0.8f + 0.2f * sin(tt * 0.7f + i * 1.3f)) * s.size();
            float y = 1.05f + 0.45f * sin(tt * 0.5f + i * 2.2f) + 0.04f * sin(tt * 14f + i * 1.7f);
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        private void drawButterflies(Settings s, Out out) {
            float sz = s.size();
            int n = butterflyCount(s);
            // soft glow underneath the swarm
            out.sprite(0, 0.03f, 0, 1.1f * sz, color(kind, s, 0.5f, 0f, time), 0.12f, 2);
            for (int i = 0; i < n; i++) {
                float[] p = butterfly(i, s, time);
                // Sampling 0.03 seconds ahead gives a finite-difference heading; the vertical part
                // is damped to 0.3 so the body tilts only slightly when climbing or diving.
                float[] ahead = butterfly(i, s, time + 0.03f);
                // body points along motion, pitched toward climbing/diving
                float hx = ahead[0] - p[0], hy = (ahead[1] - p[1]) * 0.3f, hz = ahead[2] - p[2];
                // The 1e-5 floor keeps the division finite when two sampled positions coincide.
                float hl = Math.max(1e-5f, (float) Math.sqrt(hx * hx + hy * hy + hz * hz));
                hx /= hl; hy /= hl; hz /= hl;
                // wing-plane side axis = normalize(up x heading) in the horizontal plane
                float sxl = (float) Math.sqrt(hx * hx + hz * hz);
                float sx = hz / Math.max(1e-5f, sxl), sz2 = -hx / Math.max(1e-5f, sxl);
                // Flap angle swings between 0.1 and 1.2 radians; cos and sin of it split the wing
                // between the side axis and straight up.
                float flap = 0.1f + 1.1f * (0.5f + 0.5f * sin(time * 14f + i * 1.7f));
                float span = 0.17f * sz, length = 0.18f * sz;
                int c = color(kind, s, 0.15f + 0.7f * hash(i, 7), (float) i / n, time);
                for (int side = -1; side <= 1; side += 2) {
                    float wx = sx * side * cos(flap), wy = sin(flap), wz = sz2 * side * cos(flap);
                    float cx = p[0] + wx * span, cy = p[1] + wy * span, cz = p[2] + wz * span;
                    float ux = wx * span, uy = wy * span, uz = wz * span;
                    float vx = hx * length, vy = hy * length, vz = hz * length;
                    out.quad(new float[]{
                        cx - ux + vx, cy - uy + vy, cz - uz + vz,
                        cx - ux - vx, cy - uy - vy, cz - uz - vz,
                        cx + ux - vx, cy + uy - vy, cz + uz - vz,
                        cx + ux + vx, cy + uy + vy, cz + uz + vz}, 29, c, 0.92f);
                }
                // bright body along the flight direction plus a soft glow
                out.beam(p[0] - hx * 0.07f * sz, p[1] - hy * 0.07f * sz, p[2] - hz * 0.07f * sz,
                    p[0] + hx * 0.07f * sz, p[1] + hy * 0.07f * sz, p[2] + hz * 0.07f * sz, 0.03f * sz, mix(c, 0xFFFFFF, 0.6f), 0.85f);
                out.sprite(p[0], p[1], p[2], 0.22f * sz, c, 0.40f, 0);
            }
        }

        // -- Equalizer Ring ---------------------------------------------------

        private void drawBass(Settings s, Out out) {
            float sz = s.size(), env = kick();
            out.sprite(0, 0.03f, 0, 1.3f * sz, color(kind, s, 0.3f, 0, time), 0.12f + 0.3f * env, 2);
            float r = 0.80f * sz;
            for (int i = 0; i < 32; i++) {
                float a = i * (float) (Math.PI * 2 / 32) + time * 0.1f;
                // barLevel is used as given; bar height is 0.05 plus the level scaled by size.
                float x = r * cos(a), z = r * sin(a), top = 0.05f + 1.0f * barLevel[i] * sz;
                for (int k = 0; k < 3; k++) {
                    // Each bar is split into three stacked beams so the colour can step from dark
                    // at the base to bright at the top.
                    float y0 = 0.03f + (top - 0.03f) * k / 3, y1 = 0.03f + (top - 0.03f) * (k + 1) / 3;
                    out.beam(x, y0, z, x, y1, z, 0.09f * sz, color(kind, s, (k + 0.5f) / 3f * Math.min(1f, barLevel[i] * 1.3f), (float) i / 32, time), 0.85f);
                }
                // The peak cap sits 0.04 above where a bar of that peak level would end.
                float peak = 0.05f + 1.0f * barPeak[i] * sz + 0.04f;
                out.beam(x, peak, z, x, peak + 0.03f, z, 0.1f * sz, mix(color(kind, s, 1f, (float) i / 32, time), 0xFFFFFF, 0.5f), 0.95f);
            }
        }

        // -- Dragons ------------------------------------------------------------

        /** Centre of a dragon's spine at arc position {@code u}; the two dragons
         *  ({@code yin} or not) circle half a turn apart at mirrored heights. */
        private static float[] dragonSpine(float u, float sz, boolean yin) {
            float a = u * 0.95f + (yin ? (float) Math.PI : 0);
            float r = (0.95f + 0.13f * sin(u * 2.1f + (yin ? 1.5f : 0))) * sz;
            float y = 1.05f + (yin ? -0.45f : 0.45f) * sin(u * 0.83f) + 0.12f * sin(u * 2.9f + (yin ? 2 : 0));
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        /** Glow colour for dragon {@code yin} at body fraction {@code f}: rainbow
         *  offsets the two dragons' hues, otherwise yin darkens and the other warms
         *  toward gold along the body. */
        private int dragonGlow(Settings s, boolean yin, float f) {
            // With the rainbow setting the yin dragon's hue is offset by half the palette and its
            // clock by 6 s, so the two never match.
            if (s.color() == RAINBOW) return color(kind, s, f, yin ? 0.5f : 0f, time + (yin ? 6 : 0));
            int c = color(kind, s, yin ? 1f : 0f, 0f, time);
            return yin ? mix(c, 0x000000, 0.15f * f) : mix(c, 0xFFE7B0, 0.25f * f);
        }

        /** Core colour -- the body underneath the glow. */
        private int dragonCore(Settings s, boolean yin, float f) {
            return yin ? mix(dragonGlow(s, true, f), 0x07060C, 0.88f)
                : mix(dragonGlow(s, false, f), 0xFFFFFF, 0.55f);
        }

        private void drawDragon(Settings s, Out out) {
            float sz = s.size();
            // two counter-turned discs on the ground beneath the dragons, with a
            // wide glow around them
            float turn = time * 0.6f;
            // A NaN ground height skips the ground discs entirely; the dragons themselves are
            // still drawn.
            if (!Float.isNaN(ground)) {
                out.sprite(0, ground + 0.035f, 0, 0.95f * sz, dragonGlow(s, false, 0f), 0.6f, 268, turn);
                out.sprite(0, ground + 0.04f, 0, 0.95f * sz, dragonCore(s, true, 0f), 0.75f, 268, turn + (float) Math.PI);
                out.sprite(0, ground + 0.03f, 0, 1.4f * sz, dragonGlow(s, true, 0.5f), 0.14f, 2);
            }
            drawDragon(s, out, false);
            drawDragon(s, out, true);
        }

        /** One dragon: a tapering body along its spine, a forked tail and a head with
         *  eyes, antlers and whiskers. */
        private void drawDragon(Settings s, Out out, boolean yin) {
            float sz = s.size();
            int segments = 42;
            float step = 0.085f;
            // the body follows the spine's past positions, so it trails the head;
            // each segment gets a wide glow beam, a core beam and a glowing bead
            float[][] spine = new float[segments + 1][];
            // Samples run from time back to time - 42*0.085 = time - 3.57, so spine[0] is the
            // newest point (the head) and spine[segments] the oldest (the tail end).
            for (int k = 0; k <= segments; k++) spine[k] = dragonSpine(time - k * step, sz, yin);
            for (int k = 0; k < segments; k++) {
                float f = (float) k / segments;
                // Thickness swells over the first four segments (0.75 up to 0.96) and then tapers
                // linearly to 0.15 of full at the last segment; (segments - 4) must stay positive
                // or the taper divides by zero.
                float thick = sz * 0.105f * (k < 4 ? 0.75f + k * 0.07f : 1f - (float) (k - 4) / (segments - 4) * 0.85f);
                float[] a = spine[k], b = spine[k + 1];
                int c = dragonGlow(s, yin, f);
                // breath ripple rolling down the body
                float wave = 0.5f + 0.5f * sin(time * 6f - k * 0.6f);
                out.beam(a[0], a[1], a[2], b[0], b[1], b[2], thick * 3.0f, c, yin ? 0.45f : 0.38f);
                out.beam(a[0], a[1], a[2], b[0], b[1], b[2], thick * 1.1f, dragonCore(s, yin, f), yin ? 0.95f : 0.9f);
                out.sprite(a[0], a[1], a[2], thick * 1.6f, c, yin ? 0.2f + 0.3f * wave : 0.3f + 0.3f * wave, 0);
                // back scales: a small bright sprite above every other bead
                if (k % 2 == 0 && k > 2)
                    out.sprite(a[0], a[1] + thick * 1.4f, a[2], thick * 0.9f, mix(c, 0xFFFFFF, 0.3f), 0.5f + 0.4f * wave, 1);
            }
            int c0 = dragonGlow(s, yin, 0f);
            // forked tail: three glowing barbs trailing the last segment
            float[] tail = spine[segments], before = spine[segments - 1];
            float tx = tail[0] - before[0], tz = tail[2] - before[2];
            float tl = Math.max(1e-5f, (float) Math.sqrt(tx * tx + tz * tz));
            for (int k = -1; k <= 1; k++) {
                float ex = tail[0] + tx / tl * 0.16f * sz, ey = tail[1] + k * 0.08f * sz, ez = tail[2] + tz / tl * 0.16f * sz;
                out.beam(tail[0], tail[1], tail[2], ex, ey, ez, 0.025f * sz, dragonGlow(s, yin, 1f), 0.6f);
            }

            // head -- leads the motion along the first spine segment
            float[] head = spine[0], neck = spine[1];
            float hx = head[0] - neck[0], hy = head[1] - neck[1], hz = head[2] - neck[2];
            float hl = Math.max(1e-5f, (float) Math.sqrt(hx * hx + hy * hy + hz * hz));
            hx /= hl; hy /= hl; hz /= hl;
            // The horizontal length is clamped as well, so a head moving straight up gives a zero
            // side axis instead of NaN.
            float sl = Math.max(1e-5f, (float) Math.sqrt(hx * hx + hz * hz));
            float sx = hz / sl, sz2 = -hx / sl; // horizontal side axis
            out.sprite(head[0], head[1], head[2], 0.2f * sz, c0, 0.6f, 0); // skull glow
            out.beam(head[0], head[1], head[2], head[0] + hx * 0.15f * sz, head[1] + hy * 0.15f * sz, head[2] + hz * 0.15f * sz,
                0.1f * sz, dragonCore(s, yin, 0f), 0.92f); // snout core
            for (int side = -1; side <= 1; side += 2) {
                float ex = head[0] + hx * 0.05f * sz + sx * side * 0.05f * sz, ey = head[1] + 0.04f * sz, ez = head[2] + hz * 0.05f * sz + sz2 * side * 0.05f * sz;
                out.sprite(ex, ey, ez, 0.05f * sz, yin ? 0xFFFFFF : 0xFFB02E, 1f, 11); // eye
                out.beam(head[0] - hx * 0.02f * sz + sx * side * 0.03f * sz, head[1] + 0.05f * sz, head[2] - hz * 0.02f * sz + sz2 * side * 0.03f * sz,
                    head[0] - hx * 0.15f * sz + sx * side * 0.065f * sz, head[1] + 0.17f * sz, head[2] - hz * 0.15f * sz + sz2 * side * 0.065f * sz,
                    0.022f * sz, c0, 0.85f); // antler
                // whiskers: strings trailing back from the snout, rippling
                float[] prev = {head[0] + hx * 0.14f * sz + sx * side * 0.03f * sz, head[1], head[2] + hz * 0.14f * sz + sz2 * side * 0.03f * sz};
                for (int j = 1; j <= 6; j++) {
                    float[] q = {prev[0] - hx * 0.04f * sz + sx * side * 0.014f * sz,
                        prev[1] + sin(time * 5f + j * 0.9f + (yin ? 2 : 0)) * 0.012f * j * sz,
                        prev[2] - hz * 0.04f * sz + sz2 * side * 0.014f * sz};
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.012f * sz, c0, 0.8f * (1f - j / 7f));
                    prev = q;
                }
            }
        }

        // -- Rainbow Ribbons ------------------------------------------------------

        private static int ribbonCount(Settings s) {
            // Density 1 gives 3 ribbons, each density step of 0.5 adds or removes one, clamped to
            // 2 to 5.
            return Math.max(2, Math.min(5, Math.round(3f + (s.density() - 1f) * 2f)));
        }

        /** Point on ribbon {@code i} at fraction {@code f}: a helix that spirals up the
         *  player, breathing in radius and bobbing like a flag. */
        private float[] ribbonPoint(int i, int n, float f, Settings s) {
            float sz = s.size();
            // Ribbons start evenly spaced around the circle by index and wind 5.5 radians along
            // their length.
            float a = i * (float) (2 * Math.PI) / n + time * 1.0f + f * 5.5f;
            float r = (0.62f + 0.16f * sin(f * 6.5f - time * 2.4f + i)) * sz;
            float y = 0.12f + f * 1.95f + 0.10f * sin(f * 4f - time * 1.8f + i * 2);
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        private void drawRibbons(Settings s, Out out) {
            float sz = s.size();
            int n = ribbonCount(s);
            int segments = 40;
            for (int i = 0; i < n; i++) {
                float[] prevA = null, prevB = null;
                for (int k = 0; k <= segments; k++) {
                    float f = (float) k / segments;
                    float[] p = ribbonPoint(i, n, f, s);
                    float twist = f * 6.0f - time * 2.0f + i;
                    // The floor avoids dividing by zero if a point ever sits on the axis.
                    float rl = Math.max(1e-5f, (float) Math.sqrt(p[0] * p[0] + p[2] * p[2]));
                    // sin(pi * f) is 0 at both ends, so the ribbon narrows to a point at f = 0 and
                    // f = 1; the 0.6 exponent flattens the middle.
                    float half = 0.075f * sz * (float) Math.pow(Math.sin(Math.PI * f), 0.6); // thin at the tips, wide in the middle
                    // twist the ribbon's width between the radial and vertical directions
                    float wx = (p[0] / rl) * sin(twist) * half, wy = cos(twist) * half, wz = (p[2] / rl) * sin(twist) * half;
                    float[] a = {p[0] - wx, p[1] - wy, p[2] - wz};
                    float[] b = {p[0] + wx, p[1] + wy, p[2] + wz};
                    // A quad needs the previous edge, so the first sample (k = 0) only records its
                    // edge; 40 segments give 40 quads.
                    if (prevA != null) {
                        float shine = 0.75f + 0.25f * sin(f * 14f - time * 5f); // travelling highlight
                        out.quad(new float[]{prevA[0], prevA[1], prevA[2], a[0], a[1], a[2], b[0], b[1], b[2], prevB[0], prevB[1], prevB[2]},
                            30, color(kind, s, f, (float) i / n, time), 0.85f * shine);
                    }
                    // Sprites only at k = 2, 6, 10 ..., so there are 10 per ribbon.
                    if (k % 4 == 2)
                        out.sprite(p[0], p[1], p[2], 0.12f * sz, color(kind, s, f, (float) i / n, time), 0.12f, 0);
                    prevA = a;
                    prevB = b;
                }
            }
        }

        // -- Storm Front ------------------------------------------------------------

        private int lastStrike = -1;
        private float luckyLast;

        private void emitRain(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            // drops start 2.3 above the feet and live just long enough to fall to
            // 0.02 above them
            for (int k = count(t, 38f * s.density(), 0); k > 0; k--) {
                // The square root of a uniform value spreads drops evenly over the disc instead of
                // bunching them at the centre.
                float a = rnd(0, (float) (2 * Math.PI)), r = (float) Math.sqrt(random.nextFloat()) * 0.5f * sz;
                float vy = rnd(4.2f, 4.8f);
                // Life is 2.28 / vy, exactly the time to fall from 2.3 to 0.02 above the spawn
                // height at constant speed; at vy = 4.5 that is about 0.51 s.
                var p = spawn(px + Math.cos(a) * r, py + 2.3, pz + Math.sin(a) * r, 2.28f / vy, 0.14f, 1007);
                p.vy = -vy;
            }
        }

        private void splash(P drop, Settings s) {
            spawn(drop.x, drop.y + 0.02, drop.z, 0.35f, 0.12f * s.size(), 1008);
            // some splashes throw up a couple of droplets
            if (random.nextFloat() < 0.6f * Math.min(1, s.density()))
                for (int k = 0; k < 2; k++) {
                    var p = spawn(drop.x, drop.y + 0.03, drop.z, rnd(0.25f, 0.35f), 0.02f * s.size(), 1009);
                    p.vx = rnd(-0.45f, 0.45f); p.vy = rnd(0.6f, 1.0f); p.vz = rnd(-0.45f, 0.45f);
                }
        }

        /** Storm cloud of billboard puffs above the player, with a lightning strike
         *  every 3.1 seconds. */
        private void drawRainCloud(Settings s, Out out) {
            float sz = s.size(), ph = time % 3.1f;
            long strike = (long) (time / 3.1f);
            // Flash falls linearly from 1 to 0 over the first 0.22 s of each 3.1 s cycle; e.g. ph
            // = 0.11 gives 0.5.
            float flash = ph < 0.22f ? 1f - ph / 0.22f : 0f;
            // soft glow under the player, brightened by the flash
            out.sprite(0, 0.03f, 0, 1.0f * sz, color(kind, s, 0.6f, 0, time), 0.12f + 0.30f * flash, 2);
            // cloud puffs banked above the player's head, darker underneath and
            // lit from within on every strike
            for (int i = 0; i < 16; i++) {
                float x = (hash(i, 11) - 0.5f) * 1.25f * sz + 0.04f * sin(time * 0.7f + i);
                float z = (hash(i, 12) - 0.5f) * 0.95f * sz + 0.04f * cos(time * 0.6f + i * 2);
                float y = 2.45f + (hash(i, 13) - 0.5f) * 0.2f + 0.03f * sin(time * 0.8f + i);
                // lower puffs get darker
                float under = Math.max(0f, (2.45f - y) / 0.1f);
                int c = mix(mix(color(kind, s, 0.1f, i / 16f, time), 0x232B40, 0.5f + 0.3f * under), 0xFFFFFF, flash * 0.6f);
                out.sprite(x, y, z, (0.32f + 0.16f * hash(i, 14)) * sz, c, 0.75f, 6, i + time * 0.1f * (i % 2 == 0 ? 1 : -1));
            }
            if (flash > 0) {
                // Seeded by strike index and by ph quantised to 1/40 s, so the bolt's jitter stays
                // still within each 25 ms step and re-shapes only between steps.
                java.util.Random jitter = new java.util.Random(strike * 31 + (long) (ph * 40));
                // Seeded only by the strike index, so the bolt's start and end points stay fixed
                // for the whole flash and change on the next strike.
                java.util.Random where = new java.util.Random(strike * 977);
                float a = where.nextFloat() * (float) (2 * Math.PI), gr = (0.6f + where.nextFloat() * 0.3f) * sz;
                float x0 = (where.nextFloat() - 0.5f) * 0.5f * sz, z0 = (where.nextFloat() - 0.5f) * 0.4f * sz;
                float x1 = gr * cos(a), z1 = gr * sin(a);
                float[] prev = {x0, 2.35f, z0};
                int c = color(kind, s, 0.7f, 0, time);
                for (int k = 1; k <= 8; k++) {
                    float f = k / 8f;
                    // The last point gets no jitter, so the bolt lands exactly on (x1, 0, z1)
                    // where the ground flash sprite is drawn.
                    float jx = k == 8 ? 0 : (jitter.nextFloat() - 0.5f) * 0.25f * sz;
                    float jz = k == 8 ? 0 : (jitter.nextFloat() - 0.5f) * 0.25f * sz;
                    float[] q = {x0 + (x1 - x0) * f + jx, 2.35f * (1 - f), z0 + (z1 - z0) * f + jz};
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.18f * sz, c, 0.5f * flash);
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.05f * sz, 0xFFFFFF, flash);
                    prev = q;
                }
                out.sprite(x1, 0.04f, z1, 0.5f * sz, c, 0.6f * flash, 2);
            }
        }

        // -- Rainbow Koi -----------------------------------------------------------

        /** How many koi orbit at once: 3 to 6, growing with density. */
        private static int koiCount(Settings s) {
            // Density 1 gives 4 koi; density 2 rounds 6 and 0 rounds 2, clamped to 3.
            return Math.max(3, Math.min(6, Math.round(4f * (0.5f + 0.5f * s.density()))));
        }

    }
}
