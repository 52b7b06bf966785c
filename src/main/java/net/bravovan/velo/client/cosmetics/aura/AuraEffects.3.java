package net.bravovan.velo.client.cosmetics.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class AuraEffects {

    private static final class Arc {
        float a1;
        float h1;
        float a2;
        float h2;
        float age;
        float life;
        long seed;
    }

    public static final class Emitter {
        private final Kind kind;
        private final List<Arc> arcs = new ArrayList<>();
        private float time;

        /** Downward glyph rain: one column per falling stream. */
        private float[] rainAngle = new float[0];

        private float[] rainHead;
        private int[] rainLength;
        private long[] rainSeed;

        /** Orbiting-star count for a ring; scales with {@link Settings#density}. */
        private static int orbsPerRing(Settings s) {
            // Rounded and floored at 1, so a density of 0 still draws one star. For example,
            // density 2 gives 3 stars per ring.
            return Math.max(1, Math.round(1.5f * s.density()));
        }

        /**
         * The star-in-orbit motion: where star {@code j} of a ring is at the given time.
         */
        private static float[] orbitStar(int ring, int j, Settings s, float time) {
            int n = orbsPerRing(s);
            float dir = ring % 2 == 0 ? 1.0F : -1.0F;
            float speed = 1.5F + 0.35F * ring;
            // Must match the angle formula in drawOrbit, which works it out inline; if the two
            // drift apart, this position no longer matches the drawn star.
            float theta = dir * time * speed + j * (float) (Math.PI * 2.0 / n) + ring;
            return ringPoint(ring, theta, s, time);
        }

        /** Where on its (tilted, slowly precessing) ring a star currently is. */
        private static float[] ringPoint(int ring, float theta, Settings s, float time) {
            float r = 0.85F * s.size();

            /* each ring leans its own way and slowly wobbles, so they weave */
            float incl = 0.5F;
            // 2.0943952 is 2π/3, so the three rings' nodes start 120° apart and all precess
            // together at 0.12 rad/s.
            float node = ring * 2.0943952F + time * 0.12F;

            float x = r * (float) Math.cos(theta);
            float z = r * (float) Math.sin(theta);
            // Tilting by incl about the x axis: y takes -z·sin and z shrinks by cos, which keeps
            // the radius r.
            float y = -z * (float) Math.sin(incl);
            z *= (float) Math.cos(incl);

            /* turn about the vertical axis by the ring's node angle */
            float xr = x * (float) Math.cos(node) - z * (float) Math.sin(node);
            float zr = x * (float) Math.sin(node) + z * (float) Math.cos(node);

            // Lifted by 1.0 so the rings sit around mid-body height.
            return new float[] { xr, 1.0f + y, zr };
        }

        /**
         * Three interlocking ring-orbits that weave in 3D, each shedding a comet tail of
         * motion-blur.
         */
        private void drawOrbit(Settings s, Out out) {
            int n = orbsPerRing(s);

            for (int ring = 0; ring < 3; ring++) {
                int c = color(kind, s, ring / 2.0F, ring * 0.33F, time);
                float dir = ring % 2 == 0 ? 1.0F : -1.0F;
                float speed = 1.5F + 0.35F * ring;

                for (int j = 0; j < n; j++) {
                    float theta = dir * time * speed + j * (float) (Math.PI * 2.0 / n) + ring;
                    float[] p = ringPoint(ring, theta, s, time);

                    /* halo + hot core */
                    out.sprite(p[0], p[1], p[2], 0.17F * s.size(), c, 1.0F, 0);
                    out.sprite(p[0], p[1], p[2], 0.06F * s.size(), 0xFFFFFF, 0.95F, 0);

                    /*
                     * local comet tail: quick sparks trailing the star, fading fast; short enough
                     * that they blur into a streak rather than reading as separate balls
                     */
                    int tailN = 14;
                    float tailStep = 0.06F;
                    for (int k = 1; k <= tailN; k++) {
                        // The tail steps backward against the direction of travel (dir), so it
                        // trails the star on both clockwise and counter-clockwise rings.
                        float tt = theta - dir * k * tailStep;
                        float[] q = ringPoint(ring, tt, s, time);
                        // Divides by tailN + 1 so the last spark still has a small non-zero fade
                        // (1/15) and does not vanish.
                        float fade = 1.0F - k / (float) (tailN + 1);
                        out.sprite(q[0], q[1], q[2], 0.12F * s.size() * fade, c, 0.6F * fade, 0);
                    }
                }
            }
        }

        /* ---------------- frost ---------------- */

        private void drawFrost(Settings s, Out out) {
            float sz = s.size();

            float h = 2.15F;

            int stars = 14;
            for (int i = 0; i < stars; i++) {
                float a = i * (float) (Math.PI * 2.0 / stars) + time * 0.6F;

                float twinkle = 0.5F + 0.5F * (float) Math.sin(time * 4.0F + i * 1.7F);

                float r = 0.34F * sz;

                float x = r * (float) Math.cos(a);
                float z = r * (float) Math.sin(a);
                float y = h + 0.03F * (float) Math.sin(a * 3.0F + time * 2.0F);

                int c = color(kind, s, (i % 2 == 0 ? 0.0F : 0.7F), i / (float) stars, time);
                out.sprite(x, y, z, (0.07F + 0.05F * twinkle) * sz, c, 0.6F + 0.4F * twinkle, 1);
            }

            out.sprite(0, h, 0, 0.8F * sz, color(kind, s, 0.5F, 0, time), 0.22F, 2);
            out.sprite(0, 0.03F, 0, 1.4F * sz, color(kind, s, 0.8F, 0, time), 0.16F, 2);
        }

        /* ---------------- void rift ---------------- */

        private void drawVoid(Settings s, Out out) {
            float sz = s.size();

            out.sprite(0, 0.03F, 0, 1.9F * sz, color(kind, s, 0.1F, 0, time), 0.26F + 0.06F * (float) Math.sin(time * 2.4F), 2);

            {
                int segs = 28;
                runeRing(out, s, 0.95F * sz, segs, time * 0.35F, 0.045F * sz, 0.05F);
                // 28·2/3 uses integer division and gives 18 segments for the inner ring, which
                // turns the other way.
                runeRing(out, s, 0.62F * sz, segs * 2 / 3, -time * 0.55F, 0.035F * sz, 0.07F);
            }

            /*
             * a few floating wisps orbit near the feet, deep and slow, like motes being
             * drawn into the rift
             */
            for (int i = 0; i < 6; i++) {
                float a = i * 1.0471976F + time * 0.35F;
                float pulse = 0.5F + 0.5F * (float) Math.sin(time * 3.0F + i);
                float r = 0.79F * sz;
                int c = color(kind, s, 0.9F, i / 6.0F, time);
                out.sprite(r * (float) Math.cos(a), 0.06F, r * (float) Math.sin(a), 0.09F * sz, c, 0.5F + 0.5F * pulse, 1);
            }
        }

        private void runeRing(Out out, Settings s, float r, int segments, float turn, float width, float y) {
            float step = (float) (Math.PI * 2.0 / segments);
            for (int i = 0; i < segments; i++) {
                float a1 = turn + i * step;
                // Each rune covers 62% of its slot, leaving a gap between segments.
                float a2 = a1 + step * 0.62F;
                /* mostly dark; a slow bright pulse races around, like a rune firing */
                float pulse = (float) Math.pow(0.5 + 0.5 * Math.sin(time * 2.4F + i * 0.7F), 2.0);
                int c = color(kind, s, pulse, i / (float) segments, time);
                out.beam(r * (float) Math.cos(a1), y, r * (float) Math.sin(a1), r * (float) Math.cos(a2), y, r * (float) Math.sin(a2), width, c, 0.35F + 0.65F * pulse);
            }
        }

        /* ---------------- matrix rain ---------------- */

        private void drawRain(Settings s, Out out) {
            float sz = s.size();

            float glyph = 0.105F * sz;
            out.sprite(0, 0.03F, 0, 1.2F * sz, color(kind, s, 1.0F, 0, time), 0.18F, 2);

            // Reads rainHead, rainLength and rainSeed at the same index as rainAngle, so all four
            // arrays must be the same length; only rainAngle starts out non-null here.
            for (int i = 0; i < rainAngle.length; i++) {
                float a = rainAngle[i];

                float r = (i % 2 == 0 ? 0.78F : 0.94F) * sz;
                float nx = (float) Math.cos(a);
                float nz = (float) Math.sin(a);

                long tick = (long) (time * 9.0F);
                for (int k = 0; k < rainLength[i]; k++) {
                    float y = rainHead[i] + k * 0.095F;
                    // Rows outside 0..2.7 are skipped but still count toward k, so fade and glyph
                    // choice stay tied to the row's place in the stream, not to how many rows are
                    // visible.
                    if (y < 0 || y > 2.7F) {
                        continue;
                    }

                    float fade = 1.0F - k / (float) rainLength[i];

                    /* deterministic glyph shuffling: the billboard column at this row flickers */
                    long h = rainSeed[i] * 31L + k * 977L + (k == 0 ? tick : tick / (3 + k % 4));
                    // The xor with the value shifted right by 17 folds high bits into the low ones
                    // before the modulo. floorMod keeps the index non-negative even when the hash
                    // has overflowed into a negative long.
                    int g = (int) Math.floorMod(h ^ h >>> 17, (long) "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c".length());

                    int c = k == 0 ? (s.color() == 0 ? 0xE8FFEE : 0xFFFFFF) : color(kind, s, 0.4F + 0.6F * (1.0F - fade), i / (float) rainAngle.length, time);

                    /* fade out near the floor and near the top */
                    float edge = Math.min(1.0F, Math.min(y * 3.0F, (2.7F - y) * 2.5F));
                    float alpha = (k == 0 ? 1.0F : 0.95F * fade * fade) * edge;

                    // Two crossed panels at the same spot, one facing outward (nx, nz) and one
                    // turned a quarter turn (-nz, nx), so the glyph still shows when seen edge-on.
                    out.panel(r * nx, y, r * nz, glyph, glyph, nx, nz, 8 + g, c, alpha);

                    out.panel(r * nx, y, r * nz, glyph, glyph, -nz, nx, 8 + g, c, alpha * 0.8F);

                    /* the bright leader of each stream casts a little light */
                    if (k == 0) {
                        out.sprite(r * nx, y, r * nz, glyph * 2.4F, color(kind, s, 1.0F, 0, time), 0.35F * edge, 0);
                    }
                }

                // The backing beam is clipped to the same 0..2.7 band as the glyphs. When the
                // whole stream is off the band, top is not above bottom and nothing is drawn.
                float top = Math.min(2.7F, rainHead[i] + rainLength[i] * 0.095F);
                float bottom = Math.max(0, rainHead[i]);
                if (top > bottom) {
                    out.beam(r * nx, bottom, r * nz, r * nx, top, r * nz, 0.03F * sz, color(kind, s, 1.0F, 0, time), 0.16F);
                }
            }
        }

        /* ---------------- rising vines ---------------- */

        private void drawVines(Settings s, Out out) {
            float sz = s.size();

            float period = 7.0F;
            int segments = 30;

            for (int v = 0; v < 3; v++) {
                // The three vines are offset by a third of the 7 s cycle, so they grow at
                // staggered times.
                float phase = (time + v * (period / 3.0F)) % period;

                // Growth takes 4 s; the last 1.2 s of the cycle fades the vine out.
                float grown = Math.min(1.0F, phase / 4.0F);
                float fade = phase > period - 1.2F ? (period - phase) / 1.2F : 1.0F;
                if (fade <= 0) {
                    continue;
                }

                float a0 = v * 2.0943952F + 0.4F;

                float[] prev = null;
                // At least one segment is drawn, so the loop always covers i = 0 and 1 and prev is
                // set.
                int shown = Math.max(1, Math.round(segments * grown));

                for (int i = 0; i <= shown; i++) {
                    float f = i / (float) segments;

                    /* spiral while climbing, with a little winding wobble */
                    float a = a0 + f * 7.225663F + 0.08F * (float) Math.sin(time * 0.8F + v + f * 6.0F);
                    float r = (0.42F + 0.07F * (float) Math.sin(f * 11.0F + v * 2)) * sz;
                    float[] q = { r * (float) Math.cos(a), 0.04F + f * 2.0F * sz, r * (float) Math.sin(a) };

                    if (prev != null) {
                        int c = mix(0x2E7D32, color(kind, s, 0, v / 3.0F, time), f);
                        out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], (0.09F - 0.045F * f) * sz, c, fade);
                    }

                    /* leaves sprouting along the stem as it passes */
                    if (i > 0 && i % 3 == 0 && i < shown) {
                        float out1 = (i / 3 % 2 == 0 ? 1.18F : 0.82F);
                        float unfold = Math.min(1.0F, (shown - i) / 4.0F);
                        int leaf = s.color() == 0 ? mix(0x3FAE4A, 0x9BE36B, (i % 5) / 4.0F) : color(kind, s, 0.2F, v / 3.0F + i, time);
                        out.sprite(q[0] * out1, q[1] + 0.03F, q[2] * out1, 0.11F * sz * unfold, leaf, fade, 4);
                    }

                    prev = q;
                }

                /* once fully grown, a bloom opens at the tip */
                if (grown >= 1 && prev != null) {
                    // The bloom opens over the 0.8 s after growth completes at phase 4.
                    float open = Math.min(1.0F, (phase - 4.0F) / 0.8F);

                    int petal = color(kind, s, 1.0F, v / 3.0F, time);
                    for (int k = 0; k < 5; k++) {
                        float pa = k * 1.2566F + time * 0.3F;
                        float pr = 0.07F * sz * open;
                        out.sprite(prev[0] + pr * (float) Math.cos(pa), prev[1] + 0.02F, prev[2] + pr * (float) Math.sin(pa), 0.06F * sz * open, petal, 0.95F * fade, 0);
                    }
                    out.sprite(prev[0], prev[1] + 0.02F, prev[2], 0.05F * sz * open, 0xFFF4A0, fade, 1);
                }
            }
        }

        /* ---------------- drifting hearts ---------------- */

        private void drawHeartRing(Settings s, Out out) {
            float sz = s.size();

            /* a soft two-beat pulse */
            float beat = time % 1.1F;
            // Two Gaussian bumps at 0.05 s and 0.30 s in each 1.1 s beat; the second is 0.7 times
            // the first.
            float pulse = (float) (Math.exp(-Math.pow((beat - 0.05) / 0.07, 2.0)) + 0.7 * Math.exp(-Math.pow((beat - 0.30) / 0.07, 2.0)));
            out.sprite(0, 1.15F, 0, (0.55F + 0.12F * pulse) * sz, color(kind, s, 0.9F, 0, time), 0.06F + 0.08F * pulse, 0);

            int n = 8;
            for (int i = 0; i < n; i++) {
                float a = i * (float) (Math.PI * 2.0 / n) + time * 0.7F;
                float r = 0.78F * sz;
                float y = 1.10F + 0.08F * (float) Math.sin(time * 1.5F + i);

                int c = color(kind, s, 0.5F + 0.5F * pulse, i / (float) n, time);

                out.sprite(r * (float) Math.cos(a), y, r * (float) Math.sin(a), (0.11F + 0.05F * pulse) * sz, c, 0.75F + 0.25F * pulse, 3);
            }
        }

        /* ---------------- aurora curtain ---------------- */

        private void drawAurora(Settings s, Out out) {
            float sz = s.size();

            int segments = 30;
            float r = 1.15F * sz;
            // The chord width is widened 25% so neighbouring panels overlap and the curtain shows
            // no gaps.
            float width = (float) (Math.PI * 2 * r / segments) * 1.25F;

            for (int i = 0; i < segments; i++) {
                float a = i * (float) (Math.PI * 2.0 / segments) + time * 0.12F;

                /*
                 * ripple both the curtain's height and its radius so it never sits rigid
                 */
                float wave = (float) Math.sin(time * 0.9F + i * 0.45F);
                float rr = r * (1.0F + 0.06F * (float) Math.sin(time * 1.3F + i * 0.8F));
                float h = (1.0F + 0.35F * wave) * sz;
                float bottom = 0.45F + 0.12F * (float) Math.sin(time * 0.7F + i * 0.3F);

                float nx = (float) Math.cos(a);
                float nz = (float) Math.sin(a);

                float f = (float) (0.5 + 0.5 * Math.sin(time * 0.35F + i * 0.21F));

                /* fade in and out as the curtain drifts */
                float shimmer = 0.45F + 0.25F * (float) Math.sin(time * 2.2F + i * 1.3F);

                /* the panel is centered vertically, so lift it onto its base */
                out.panel(rr * nx, bottom + h / 2.0F, rr * nz, width, h, nx, nz, 5, color(kind, s, f, i / (float) segments, time), shimmer);
            }
        }

        /* ---------------- festive lights ---------------- */

        /**
         * A festive scene: a string of colored bulbs spirals up around you, a ring of
         * ornaments circles the middle, and a twinkling star crowns the top.
         */
        private void drawFestive(Settings s, Out out) {
            float sz = s.size();

            /* a gentle warm glow pooling at your feet */
            out.sprite(0, 0.03F, 0, 1.3F * sz, color(kind, s, 1.0F, 0, time), 0.14F, 2);

            /*
             * the spiral light string: a wire winding up, with a bulb on every third
             * point, the bulbs brightening in a wave that chases up the spiral
             */
            int segments = 48;
            float turns = 2.5F;
            float r = 0.7F * sz;
            float px = 0, py = 0, pz = 0;
            int[] STRIPE = { 0xFF3B3B, 0xFFD24D, 0x3BD16F, 0x4D8CFF };
            for (int i = 0; i <= segments; i++) {
                float f = i / (float) segments;
                float a = f * turns * 6.2831855F + time * 0.5F;
                /* the spiral tightens as it climbs */
                float rr = r * (1.05F - 0.45F * f);
                float x = rr * (float) Math.cos(a);
                float y = 0.15F + f * 1.9F;
                float z = rr * (float) Math.sin(a);

                if (i > 0) {
                    /* the wire between points */
                    out.beam(px, py, pz, x, y, z, 0.03F * sz, s.color() == 0 ? 0x1E7A3C : color(kind, s, 1.0F, f, time), 0.7F);
                }
                if (i % 3 == 0) {
                    /* bulbs cycle through the palette; a brightness wave chases along them */
                    float chase = 0.5F + 0.5F * (float) Math.cos((f * 6.0F - time * 1.6F) * Math.PI * 2.0);
                    int c = s.color() == 0 ? STRIPE[(i / 3) % STRIPE.length] : color(kind, s, (i / 3) % 2, f, time);
                    out.sprite(x, y, z, 0.07F * sz, c, 0.45F + 0.55F * chase, 0);
                }
                px = x;
                py = y;
                pz = z;
            }

            /*
             * a ring of bobbing ornaments at staggered heights, circling the other way
             */
            for (int i = 0; i < 6; i++) {
                float a = -time * 0.7F + i * 1.0471976F;
                float y = 0.5F + (i % 3) * 0.55F + 0.05F * (float) Math.sin(time * 2.0F + i);
                float br = 0.95F * sz;
                int c = s.color() == 0 ? (i % 2 == 0 ? 0xFF3B3B : 0xFFD24D) : color(kind, s, i % 2, i / 6.0F, time);
                out.sprite(br * (float) Math.cos(a), y, br * (float) Math.sin(a), 0.11F * sz, c, 0.9F, 0);
                /* a tiny bright highlight on top of each ornament */
                out.sprite(br * (float) Math.cos(a), y + 0.03F, br * (float) Math.sin(a), 0.04F * sz, 0xFFFFFF, 0.8F, 0);
            }

            /*
             * a twinkling star crowning the top, ringed by a warm halo
             */
            float twinkle = 0.75F + 0.25F * (float) Math.sin(time * 4.0F);
            // The star height is floored at 2.25·0.85, so small sizes don't drop it into the body.
            out.sprite(0, 2.25f * Math.max(0.85f, sz * 0.9F), 0, 0.28F * sz * twinkle, s.color() == 0 ? 0xFFE27A : color(kind, s, 0, 0, time), 1.0F, 1);
            out.sprite(0, 2.25f * Math.max(0.85f, sz * 0.9F), 0, 0.50F * sz, s.color() == 0 ? 0xFFD24D : color(kind, s, 0, 0, time), 0.25F, 0);
        }

        /**
         * One flat hexagon outline, turned by {@code rot}.
         *
         * @param width beam thickness
         */
        private void drawHex(Out out, float r, float y, float rot, int rgb, float alpha, float width) {
            for (int i = 0; i < 6; i++) {
                float a1 = rot + i * 1.0471976F;
                float a2 = a1 + 1.0471976F;
                out.beam(r * (float) Math.cos(a1), y, r * (float) Math.sin(a1), r * (float) Math.cos(a2), y, r * (float) Math.sin(a2), width, rgb, alpha);
            }
        }

        /**
         * Sci-fi hologram: hexagonal projector rings at the feet, flickering rays,
         * horizontal data stripes and scan rings rising up the body, and glyph panels
         * circling the figure.
         */
        private void drawHologram(Settings s, Out out) {
            float sz = s.size();

            /* a faint lift light under the projection base */
            out.sprite(0, 0.03F, 0, 1.4F * sz, color(kind, s, 0.2F, 0, time), 0.16F, 2);

            /*
             * two overlaid hex rings, a bright one and a faint thinner one, form the
             * projection emitter base
             */
            drawHex(out, 0.9F * sz, 0.04F, time * 0.35F, color(kind, s, 0.1F, 0, time), 0.85F, 0.022F * sz);
            drawHex(out, 0.84F * sz, 0.04F, time * 0.35F, color(kind, s, 0.1F, 0, time), 0.35F, 0.01F * sz);
            /* an inner hex counter-rotating for depth */
            drawHex(out, 0.55F * sz, 0.04F, -time * 0.6F, color(kind, s, 0.85F, 0, time), 0.7F, 0.018F * sz);

            /* a dense thin ring: the projection aperture */
            ring(out, 0.3F * sz, 0.04F, 48, 0.01F * sz, color(kind, s, 0.5F, 0, time), 0.6F);

            /* flickering vertical rays rising from the outer hex corners */
            for (int i = 0; i < 6; i++) {
                float a = time * 0.35F + i * 1.0471976F;
                float flick = 0.45F + 0.35F * (float) Math.sin(time * 4.0F + i * 1.7F);
                out.beam(0.9F * sz * (float) Math.cos(a), 0.04F, 0.9F * sz * (float) Math.sin(a), 0.9F * sz * (float) Math.cos(a), 0.55F + 0.2F * flick, 0.9F * sz * (float) Math.sin(a),
                        0.02F * sz, color(kind, s, 0.3F, i / 6.0F, time), 0.35F * flick);
            }

            /*
             * faint horizontal data stripes rising up the body
             */
            int lines = 14;
            for (int k = 0; k < lines; k++) {
                // Each stripe's place wraps through the 14 slots, so stripes rise and then
                // reappear at the bottom.
                float y = 0.08F + ((k + time * 0.25F) % lines) / lines * 2.05F;
                float edge = Math.min(1.0F, Math.min(y * 4.0F, (2.15F - y) * 3.0F));
                ring(out, 0.64F * sz, y, 64, 0.006F * sz, color(kind, s, 0.15F, k / (float) lines, time), 0.22F * edge);
            }

            /* two scan rings sweep upward, their radius rippling */
            for (int k = 0; k < 2; k++) {
                float f = (time * 0.32F + k * 0.5F) % 1.0F;
                float y = 0.05F + f * 2.10F;
                float r = (0.60F + 0.08F * (float) Math.sin(time * 2.0F + k * 3)) * sz;
                // A half sine fades each scan ring in and out over its sweep, so the wrap from top
                // back to bottom isn't seen.
                float alpha = (float) Math.sin(Math.PI * f) * 0.9F;
                /* the main scan ring */
                ring(out, r, y, 96, 0.014F * sz, color(kind, s, f, 0, time), alpha);
                /* a slightly offset, fainter echo ring trailing the wave */
                ring(out, r * 1.02F, y - 0.035F * sz, 96, 0.008F * sz, color(kind, s, f, 0.5F, time), alpha * 0.45F);
            }

            /*
             * glyph panels circling the figure on two counter-rotating rings, each a pair
             * of crossed quads
             */
            for (int i = 0; i < 14; i++) {
                boolean outer = (i % 2 == 0);
                float a = (outer ? time * 0.5F : -time * 0.35F) + i * 0.44879895F;
                float r = (outer ? 0.80F : 0.70F) * sz;
                // i·0.29 mod 1.75 scatters the panel heights between 0.30 and 2.05.
                float y = 0.30F + (i * 0.29F % 1.75F) + 0.06F * (float) Math.sin(time * 1.5F + i);
                float nx = (float) Math.cos(a), nz = (float) Math.sin(a);
                int c = color(kind, s, 0.2F + 0.6F * (i % 3 / 2.0F), i / 14.0F, time);
                float gs = outer ? 0.12F * sz : 0.09F * sz;
                // The glyph index steps 3 times per second; the offset of i·5 staggers the panels.
                // The +8 offsets the index past other sprite entries.
                out.panel(r * nx, y, r * nz, gs, gs, nx, nz, 8 + (int) Math.floorMod(((long) (time * 3.0F) + i * 5L), (long) "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c".length()), c, 0.9F);
                out.panel(r * nx, y, r * nz, gs, gs, -nz, nx, 8 + (int) Math.floorMod(((long) (time * 3.0F) + i * 5L), (long) "0123457\uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff97\uff9c".length()), color(kind, s, 0.2F, i / 14.0F, time), 0.7F);
            }
        }

        /* ---------------- hologram primitives ---------------- */

        /**
         * A horizontal circle at height {@code y}, built from {@code segments} short beam
         * chords; skipped when nearly invisible.
         */
        private static void ring(Out out, float r, float y, int segments, float width, int color, float alpha) {
            // Fully faded rings return early and skip all their beam calls.
            if (alpha <= 0.01F) {
                return;
            }
            float step = (float) (Math.PI * 2.0 / segments);
            for (int i = 0; i < segments; i++) {
                float a1 = i * step;
                float a2 = a1 + step;
                out.beam(r * (float) Math.cos(a1), y, r * (float) Math.sin(a1), r * (float) Math.cos(a2), y, r * (float) Math.sin(a2), width, color, alpha);
            }
        }

        /* ---------------- storm ---------------- */

        private void drawStorm(Settings s, Out out) {
            float sz = s.size();

            float r = 0.42F * sz; /* a ring of strike nodes hugging the body */

            /* a faint charged aura so the body is still visible around the arcs */
            out.sprite(0, 1.0F, 0, 1.3F * sz, color(kind, s, 0.5F, 0, time), 0.05F + 0.04F * (float) Math.abs(Math.sin(time * 17.0F)), 0);

            for (Arc arc : arcs) {
                /* jitter deterministically off age so the bolt re-forks as it ages */
                Random jitter = new Random(arc.seed + (long) (arc.age * 30.0F));

                int points = 7;
                float[] xs = new float[points];
                float[] ys = new float[points];
                float[] zs = new float[points];

                for (int i = 0; i < points; i++) {
                    float f = i / (float) (points - 1);

                    /* interpolate between the arc's two ends; jitter the inner points only */
                    float a = arc.a1 + (arc.a2 - arc.a1) * f;
                    float h = arc.h1 + (arc.h2 - arc.h1) * f;
                    // The end points are never jittered, so each bolt starts and ends exactly on
                    // the node ring at its stored angles and heights.
                    float rr = r + (i == 0 || i == points - 1 ? 0 : (jitter.nextFloat() - 0.5F) * 0.22F * sz);

                    xs[i] = rr * (float) Math.cos(a);
                    zs[i] = rr * (float) Math.sin(a);
                    ys[i] = h + (i == 0 || i == points - 1 ? 0 : (jitter.nextFloat() - 0.5F) * 0.18F * sz);
                }

                // Assumes life is non-zero; alpha reaches 0 when age equals life and goes negative
                // past it.
                float f = arc.age / arc.life;
                // This nextFloat draw comes after the 10 draws used for the inner points, so
                // changing the point count changes this flicker too.
                float alpha = (1.0F - f) * (0.7F + 0.3F * jitter.nextFloat()); /* guttering */

                // The low bit of the seed picks one end of the colour ramp; the low byte spreads
                // arcs across the palette.
                int c = color(kind, s, (arc.seed & 1L) == 0 ? 0 : 1, (arc.seed & 0xFF) / 255.0F, time);

                for (int i = 0; i < points - 1; i++) {
                    /* a fat soft outer skin plus a hot white core = a proper electric bolt */
                    out.beam(xs[i], ys[i], zs[i], xs[i + 1], ys[i + 1], zs[i + 1], 0.17F * sz, c, alpha * 0.65F);
                    out.beam(xs[i], ys[i], zs[i], xs[i + 1], ys[i + 1], zs[i + 1], 0.05F * sz, 0xFFFFFF, alpha);
                }

                /* the flash at the striking node */
                out.sprite(xs[points - 1], ys[points - 1], zs[points - 1], 0.12F * sz, c, alpha, 0);
            }
        }
    }
}
