package net.bravovan.velo.client.cosmetics.aura;

/**
 * Aura effects. An {@link Emitter} animates one aura {@link Kind} and draws its particles
 * and fixed shapes through {@link Out} as sprites and beams, all shaped by {@link Settings}.
 */
public final class AuraEffects {
    public static final int KOI = 13;
    public static final int LANTERN = 15;

    private static final class P {
        double x, y, z;
        float vx, vy, vz;
        float age, life;
        float size, seed;
        int shape;
        float rot, spin;
        int tint;
    }

    public static final class Emitter {
        private final Kind kind;
        private float time;

        /**
         * Draws one live particle of this emitter's kind at the given position; t is the
         * particle's progress through its life and selects fade, growth and colour shifts. The
         * shape field picks the sub-variant, and kinds not listed draw nothing.
         */
        private void drawParticle(P p, Settings s, float x, float y, float z, float t, Out out) {
            int c;
            float alpha;
            switch (this.kind) {
                case DRAGON -> {
                    c = dragonGlow(s, p.tint == 1, 0.2F + 0.5F * t);
                    if (p.shape == 0) {
                        out.sprite(x, y, z, p.size * (0.6F + 1.2F * t), c,
                                0.85F * (float) Math.pow(1.0F - t, 1.3D), 0);
                    } else {
                        out.sprite(x, y, z, p.size, c,
                                fade(p, 5.0F, 1.5F) * twinkle(p, 10.0F), 11);
                    }
                }
                case SOUL -> out.sprite(x, y, z, p.size * (1.0F - 0.5F * t),
                        AuraEffects.color(this.kind, s, 0.2F + 0.5F * p.seed, p.seed, this.time),
                        (float) Math.pow(1.0F - t, 1.2D) * twinkle(p, 14.0F), 0);
                case CRYSTAL -> out.sprite(x, y, z, p.size * (1.0F - 0.4F * t),
                        AuraEffects.mix(AuraEffects.color(this.kind, s, p.seed, p.tint / 8.0F, this.time), 16777215, 0.35F),
                        fade(p, 6.0F, 2.0F) * twinkle(p, 11.0F), 11);
                case RIBBON -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.rot, p.seed, this.time),
                        fade(p, 5.0F, 1.6F) * twinkle(p, 10.0F), p.shape);
                case LANTERN -> {
                    if (p.shape == 15) {
                        float env = fade(p, 1.0F, 0.6F);
                        float flicker = 0.85F + 0.15F * AuraEffects.sin(p.age * 13.0F + p.seed * 30.0F);
                        out.sprite(x, y, z, p.size * 2.4F,
                                AuraEffects.color(this.kind, s, 0.6F, p.seed, this.time), 0.32F * env * flicker, 0);
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.15F + 0.3F * p.seed, p.seed, this.time),
                                0.95F * env, 527, p.rot);
                        out.sprite(x, y - p.size * 0.5F, z, p.size * 0.35F, 16773824, env * flicker, 0);
                    } else {
                        out.sprite(x, y, z, p.size * (1.0F - 0.5F * t),
                                AuraEffects.color(this.kind, s, 0.3F + 0.5F * t, p.seed, this.time),
                                (1.0F - t) * twinkle(p, 14.0F), 0);
                    }
                }
                case CHRONO -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.seed, p.seed, this.time),
                        fade(p, 3.0F, 1.5F) * twinkle(p, 9.0F), p.shape);
                case GALAXY -> {
                    if (p.shape == 1004) {
                        c = AuraEffects.color(this.kind, s, 0.15F, p.seed, this.time);
                        // sin(pi * t) is 0 at birth and death and 1 at mid-life, so the streak
                        // fades in and out.
                        alpha = (float) Math.sin(Math.PI * t);
                        // The streak trails back along the velocity, opposite to the direction of
                        // travel.
                        out.beam(x, y, z, x - p.vx * 0.22F, y - p.vy * 0.22F, z - p.vz * 0.22F,
                                0.035F * s.size(), c, alpha * 0.6F);
                        out.sprite(x, y, z, p.size, AuraEffects.mix(c, 16777215, 0.5F), alpha, 11);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.2F + 0.6F * p.seed, p.seed, this.time),
                                fade(p, 3.0F, 1.5F) * twinkle(p, 7.0F), 1);
                    }
                }
                case PYJAMA -> {
                    if (p.shape == 28) {
                        out.sprite(x, y, z, p.size * (1.0F + 0.7F * t),
                                AuraEffects.mix(AuraEffects.color(this.kind, s, 0.15F, p.seed, this.time), 16777215, 0.25F),
                                fade(p, 2.0F, 1.0F) * 0.95F, 1052, p.rot);
                    } else if (p.shape == 6) {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.mix(AuraEffects.color(this.kind, s, 1.0F, p.seed, this.time), 16777215, 0.55F),
                                fade(p, 1.0F, 0.8F) * 0.32F, 6);
                    } else {
                        out.sprite(x, y, z, p.size, AuraEffects.color(this.kind, s, p.seed, p.seed, this.time),
                                fade(p, 3.0F, 2.0F) * twinkle(p, 7.0F), 1);
                    }
                }
                case LUCKY -> {
                    if (p.shape == 25) {
                        // The absolute cosine of rot narrows the sprite as it turns, like a
                        // spinning coin seen edge-on.
                        float flip = Math.abs(AuraEffects.cos(p.rot));
                        int c2;
                        // A color setting of 0 keeps the fixed gold blend; any other value uses
                        // the configured palette.
                        if (s.color() == 0) {
                            c2 = AuraEffects.mix(16757276, 16769898, 0.5F + 0.5F * AuraEffects.sin(p.rot));
                        } else {
                            c2 = AuraEffects.color(this.kind, s, 0.2F, p.seed, this.time);
                        }
                        float env = fade(p, 12.0F, 2.5F);
                        out.sprite(x, y, z, p.size * (0.35F + 0.65F * flip), c2, env, 1049, p.seed * 2.0F);
                        out.sprite(x, y, z, p.size * 1.6F, c2, env * 0.18F, 0);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.1F + 0.3F * p.seed, p.seed, this.time),
                                fade(p, 4.0F, 1.5F) * twinkle(p, 10.0F), 11);
                    }
                }
                case BUTTERFLY -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.seed, p.tint / 6.0F, this.time),
                        fade(p, 6.0F, 1.6F) * twinkle(p, 12.0F), 11);
                case RAIN -> {
                    c = AuraEffects.color(this.kind, s, 0.25F, p.seed, this.time);
                    switch (p.shape) {
                        case 1007 ->
                                out.beam(x, y, z, x, y + p.size, z, 0.022F * s.size(), c, 0.75F);
                        case 1008 ->
                                out.sprite(x, y, z, (0.02F + t * p.size) / 0.74F, AuraEffects.mix(c, 16777215, 0.4F), (1.0F - t) * 0.7F, 261);
                        default -> out.sprite(x, y, z, p.size, c, 1.0F - t, 0);
                    }
                }
                case KOI -> out.sprite(x, y, z, p.size, 16777215,
                        fade(p, 6.0F, 3.0F) * twinkle(p, 12.0F) * 0.8F, 267);
                case BASS -> {
                    switch (p.shape) {
                        case 1005: {
                            // The shockwave radius grows with the particle's age rather than with
                            // t, so its speed does not depend on its lifetime.
                            float sss = (0.35F + p.age * 3.4F) * s.size();
                            out.sprite(x, y, z, sss / 0.74F,
                                    AuraEffects.color(this.kind, s, t, 0.0F, this.time),
                                    0.9F * (float) Math.pow(1.0F - t, 1.5D), 261);
                            break;
                        }
                        case 1006: {
                            float rr = (p.size + 0.1F * t) / 0.74F;
                            out.sprite(x, y, z, rr,
                                    AuraEffects.color(this.kind, s, 1.0F - t, 0.5F, this.time),
                                    0.95F * (float) Math.sin(Math.PI * t), 261);
                            break;
                        }
                        default:
                            out.sprite(x, y, z, p.size,
                                    AuraEffects.color(this.kind, s, p.seed, p.seed, this.time), 1.0F - t, 11);
                            break;
                    }
                }
                case BLADES -> {
                    if (p.shape == 1005) {
                        float sss = (0.1F + p.age * 2.4F) * s.size();
                        out.sprite(x, y, z, sss / 0.74F,
                                AuraEffects.mix(AuraEffects.color(this.kind, s, 0.5F, 0.0F, this.time), 16777215, 0.3F),
                                0.9F * (float) Math.pow(1.0F - t, 1.4D), 261);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, p.seed, p.seed, this.time), 1.0F - t, 11);
                    }
                }
                case FIREWORK -> drawFireworkParticle(p, s, x, y, z, t, out);
                case SERAPH -> {
                    if (p.shape == 7) {
                        int c3 = AuraEffects.color(this.kind, s, 0.1F + 0.35F * p.seed, p.seed, this.time);
                        out.sprite(x, y, z, p.size, c3,
                                fade(p, 1.2F, 0.8F) * 0.9F, 519, p.rot);
                        out.sprite(x, y, z, p.size * 1.4F, c3,
                                fade(p, 1.2F, 0.8F) * 0.12F, 512);
                    } else {
                        out.sprite(x, y, z, p.size,
                                AuraEffects.color(this.kind, s, 0.7F, p.seed, this.time),
                                fade(p, 4.0F, 2.0F) * twinkle(p, 9.0F), 11);
                    }
                }
                case SAKURA -> out.sprite(x, y, z, p.size,
                        AuraEffects.color(this.kind, s, p.seed * 0.85F, p.seed, this.time),
                        fade(p, 2.0F, 1.2F) * 0.95F, 520, p.rot);
                default -> {
                }
            }
        }

        private void drawFireworkParticle(P p, Settings s, float x, float y, float z, float t, Out out) {
            float sz = s.size();
            switch (p.shape) {
                case 1000 -> {
                    // rising rocket: streak, fading sparks behind it and a bright head
                    out.beam(x, y, z, x - p.vx * 0.14F, y - p.vy * 0.14F, z - p.vz * 0.14F, 0.05F * sz, 16757575, 0.6F);
                    for (int k = 1; k <= 3; k++) {
                        float back = 0.05F * k;
                        // Each of the three sparks behind the rocket is smaller than the last,
                        // shrinking to 3/4, 1/2 and 1/4 of the base size.
                        out.sprite(x - p.vx * back, y - p.vy * back, z - p.vz * back, 0.05F * sz * (1.0F - k / 4.0F),
                                16751165, 0.45F, 0);
                    }
                    out.sprite(x, y, z, p.size, 16773570, 1.0F, 0);
                }
                case 1003 -> out.sprite(x, y, z, p.size * (1.0F + t * 1.5F), AuraEffects.mix(p.tint, 16777215, 0.55F),
                        (1.0F - t) * 0.7F, 0);
                default -> {
                    boolean willow = p.shape == 1002;
                    // Sparks start white and reach their tint after 0.2 seconds of age, when age *
                    // 5 reaches 1.
                    int c = AuraEffects.mix(16777215, p.tint, Math.min(1.0F, p.age * 5.0F));
                    float alpha = (float) Math.pow(1.0F - t, 1.1D);
                    // late sparks crackle on and off
                    if (t > 0.55F && AuraEffects.sin(p.age * 55.0F + p.seed * 80.0F) < 0.0F) {
                        alpha *= 0.15F;
                    }
                    // Willow sparks (shape 1002) leave longer trails than ordinary burst sparks.
                    float trail = willow ? 0.12F : 0.07F;
                    out.beam(x, y, z, x - p.vx * trail, y - p.vy * trail, z - p.vz * trail, p.size * 0.7F, p.tint,
                            alpha * 0.55F);
                    out.sprite(x, y, z, p.size * 2.2F * (1.0F - 0.35F * t), p.tint, alpha * 0.3F, 0);
                    out.sprite(x, y, z, p.size * (1.0F - 0.35F * t), c, alpha, 11);
                }
            }
        }

        private void drawSeraph(Settings s, Out out) {
            float sz = s.size();
            // The halo bobs a few hundredths of a unit around height 2.17, above the head.
            float hy = 2.17F + 0.03F * AuraEffects.sin(this.time * 1.6F);
            float hr = 0.4F * (0.8F + 0.2F * sz);
            float shimmer = 0.5F + 0.5F * AuraEffects.sin(this.time * 2.3F);
            // halo
            out.sprite(0.0F, hy, 0.0F, hr, AuraEffects.color(this.kind, s, 0.55F, 0.0F, this.time), 0.95F, 261);
            out.sprite(0.0F, hy, 0.0F, hr * 1.12F, AuraEffects.color(this.kind, s, 0.2F, 0.0F, this.time),
                    0.25F + 0.2F * shimmer, 261);
            out.sprite(0.0F, hy, 0.0F, hr * 1.4F, AuraEffects.color(this.kind, s, 0.8F, 0.0F, this.time), 0.25F, 2);
            for (int i = 0; i < 6; i++) {
                float a = i * 6.2831855F / 6.0F + this.time * 0.8F;
                float tw = (float) Math.pow(0.5D + 0.5D * Math.sin(this.time * 3.2F + i * 2.1F), 3.0D);
                out.sprite(hr * 0.74F * AuraEffects.cos(a), hy, hr * 0.74F * AuraEffects.sin(a),
                        (0.04F + 0.06F * tw) * sz,
                        AuraEffects.mix(AuraEffects.color(this.kind, s, 0.3F, i / 6.0F, this.time), 16777215, 0.4F),
                        0.4F + 0.6F * tw, 11);
            }
            // light shafts falling around the body
            for (int i = 0; i < 9; i++) {
                float a = i * 6.2831855F / 9.0F + this.time * 0.15F;
                float r = (0.6F + 0.18F * AuraEffects.sin(i * 2.7F)) * sz;
                float glow = 0.5F + 0.5F * AuraEffects.sin(this.time * 1.3F + i * 2.1F);
                int c = AuraEffects.color(this.kind, s, 0.15F, i / 9.0F, this.time);
                float x = r * AuraEffects.cos(a);
                float z = r * AuraEffects.sin(a);
                // Each shaft is two beams, the upper one brighter, that widen slightly outward
                // toward the ground at y 0.02.
                out.beam(x, 2.75F, z, x * 1.08F, 1.35F, z * 1.08F, 0.22F * sz, c, 0.075F * glow);
                out.beam(x * 1.08F, 1.35F, z * 1.08F, x * 1.15F, 0.02F, z * 1.15F, 0.22F * sz, c, 0.035F * glow);
            }
            out.sprite(0.0F, 0.03F, 0.0F, 1.15F * sz, AuraEffects.color(this.kind, s, 0.5F, 0.0F, this.time), 0.2F, 2);
            out.sprite(0.0F, 0.04F, 0.0F, 0.9F * sz / 0.74F, AuraEffects.color(this.kind, s, 0.6F, 0.0F, this.time),
                    0.15F + 0.1F * shimmer, 261);
        }

        private void drawSakura(Settings s, Out out) {
            float sz = s.size();
            out.sprite(0.0F, 0.03F, 0.0F, 1.2F * sz, AuraEffects.color(this.kind, s, 0.9F, 0.0F, this.time), 0.16F, 2);
            int blossoms = 9;
            // ring of five-petal blossoms on the ground
            for (int b = 0; b < blossoms; b++) {
                float a = b * 6.2831855F / blossoms + this.time * 0.25F;
                float bx = 0.8F * sz * AuraEffects.cos(a);
                float bz = 0.8F * sz * AuraEffects.sin(a);
                float open = 0.85F + 0.15F * AuraEffects.sin(this.time * 1.4F + b * 1.9F);
                float spin = a * 1.7F + this.time * 0.3F;
                // b % 3 / 2.0 cycles 0, 0.5, 1, so neighbouring blossoms take three different
                // positions along the palette.
                int c = AuraEffects.color(this.kind, s, 0.25F + 0.5F * (b % 3 / 2.0F), (float) b / blossoms, this.time);
                for (int k = 0; k < 5; k++) {
                    float pa = spin + k * 6.2831855F / 5.0F;
                    float pr = 0.045F * sz * open;
                    out.sprite(bx + pr * AuraEffects.cos(pa), 0.05F, bz + pr * AuraEffects.sin(pa), 0.05F * sz, c,
                            0.75F, 264, -pa - 1.5707964F);
                }
                out.sprite(bx, 0.06F, bz, 0.03F * sz, 16774338, 0.9F, 267);
            }
            // rising spiral streams
            for (int k = 0; k < 3; k++) {
                // Each of the three streams has its own phase in [0, 1) that wraps, so one stream
                // is always rising; f0 sets both its height and radius.
                float f0 = (this.time * 0.45F + k / 3.0F) % 1.0F;
                float a0 = k * 6.2831855F / 3.0F + this.time * 1.4F;
                float r = (0.75F + f0 * 0.25F) * sz;
                // A segment is drawn only from the second point onward, so 13 points give 12 beams
                // per stream.
                float[] prev = null;
                for (int j = 0; j <= 12; j++) {
                    float a = a0 + j * 0.12F;
                    float[] q = {r * AuraEffects.cos(a), 0.1F + f0 * 2.1F + j * 0.025F, r * AuraEffects.sin(a)};
                    if (prev != null) {
                        // Fades the stream in and out over its rise and tapers both ends of the
                        // spiral, so each beam's alpha is zero at j = 0 and j = 12.
                        float alpha = (float) Math.sin(Math.PI * f0) * 0.3F
                                * (float) Math.sin(Math.PI * j / 12.0D);
                        out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.025F * sz,
                                AuraEffects.color(this.kind, s, 0.0F, k / 3.0F, this.time), alpha);
                    }
                    prev = q;
                }
            }
        }

        private void drawGalaxy(Settings s, Out out) {
            float sz = s.size();
            float big = 1.35F * sz;
            out.sprite(0.0F, 0.04F, 0.0F, 0.7F * sz,
                    AuraEffects.color(this.kind, s, 0.0F, 0.0F, this.time), 0.7F, 2);
            out.sprite(0.0F, 0.03F, 0.0F, big * 1.1F, AuraEffects.color(this.kind, s, 0.6F, 0.0F, this.time), 0.24F, 2);
            for (int j = 0; j < 14; j++) {
                int arm = j % 2;
                // Integer division pairs the 14 sprites: j/2 runs 0..6, so each arm gets seven
                // steps from rf 0.22 out to 0.97.
                float rf = 0.22F + 0.75F * (j / 2 / 6.0F);
                float a = arm * 3.1415927F + rf * 3.4F + this.time * 0.55F / (0.35F + rf);
                out.sprite(rf * big * AuraEffects.cos(a), 0.05F, rf * big * AuraEffects.sin(a),
                        (0.36F + 0.18F * rf) * sz,
                        AuraEffects.color(this.kind, s, 0.25F + 0.7F * rf, j / 14.0F, this.time),
                        0.38F + 0.08F * AuraEffects.sin(this.time + j), 262, a + this.time * 0.1F);
            }
            // Star count scales with density around 110 but is clamped to 40..220, so a density of
            // 0 or a huge density still gives a bounded loop.
            int stars = Math.max(40, Math.min(220, Math.round(110.0F * s.density())));
            for (int i = 0; i < stars; i++) {
                float h1 = hash(i, 1);
                float h2 = hash(i, 2);
                // The square root of a uniform value pushes stars outward so they spread evenly
                // over the disc area instead of bunching at the centre; rf stays in [0.12, 1.0].
                float rf = 0.12F + 0.88F * (float) Math.sqrt(h1);
                // Even and odd stars sit on the two arms half a turn apart, matching the arm
                // sprites above; inner radii orbit faster because of the division by (0.35 + rf).
                float a = i % 2 * 3.1415927F + rf * 3.4F + (h2 - 0.5F) * 0.6F * (1.2F - rf * 0.5F)
                        + this.time * 0.55F / (0.35F + rf);
                float y = 0.05F + (hash(i, 3) - 0.5F) * 0.08F * (1.0F - rf);
                float tw = 0.7F + 0.3F * AuraEffects.sin(this.time * 3.0F + i * 1.3F);
                int shape = i % 9 == 0 ? 11 : 1;
                out.sprite(rf * big * AuraEffects.cos(a), y, rf * big * AuraEffects.sin(a),
                        (0.034F + 0.045F * hash(i, 4)) * sz * tw,
                        AuraEffects.color(this.kind, s, rf, h1, this.time),
                        0.55F + 0.45F * tw, shape);
            }
        }

        /** Deterministic hash of (n, salt) mapped to [0, 1). */
        private static float hash(int n, int salt) {
            // Integer multiply-xorshift mix; the products wrap on overflow by design, so any int n
            // and salt give a reproducible value with no per-frame state.
            int h = n * 668265261 + salt * 374761393;
            h = h ^ h >>> 15;
            h = h * -2048144789;
            h = h ^ h >>> 13;
            // Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1) and is exact
            // in a float.
            return (h & 16777215) / 1.6777216E7F;
        }

        private static int shardCount(Settings s) {
            // With density 1 this gives round(7 * 1.0) = 7 shards; the result is clamped to 4..12.
            return Math.max(4, Math.min(12, Math.round(7.0F * (0.6F + 0.4F * s.density()))));
        }

        private float[] shard(int i, int n, Settings s) {
            float a = i * 6.2831855F / n + this.time * 0.35F;
            // The ring radius wobbles around 0.74 times the size setting, so each shard drifts in
            // and out on its own phase.
            float r = (0.74F + 0.06F * AuraEffects.sin(this.time * 0.8F + i * 1.7F)) * s.size();
            // The fractional part of i times 0.618 spreads shard heights over 0.5..1.8 without
            // neighbouring shards lining up.
            float y = 0.5F + i * 0.618F % 1.0F * 1.3F + 0.08F * AuraEffects.sin(this.time * 1.4F + i * 2.3F);
            return new float[]{r * AuraEffects.cos(a), y, r * AuraEffects.sin(a)};
        }

        private void drawCrystal(Settings s, Out out) {
            float sz = s.size();
            int n = shardCount(s);
            for (int i = 0; i < n; i++) {
                float[] at = shard(i, n, s);
                float size = (0.2F + 0.09F * hash(i, 5)) * sz;
                int c = AuraEffects.color(this.kind, s, hash(i, 6), i / (float) n, this.time);
                out.sprite(at[0], at[1], at[2], size * 1.7F,
                        AuraEffects.color(this.kind, s, 1.0F, i / (float) n, this.time), 0.24F, 0);
                out.sprite(at[0], at[1], at[2], size, c, 0.92F, 521,
                        0.25F * AuraEffects.sin(this.time * 0.9F + i) + this.time * 0.4F * (i % 2 == 0 ? 1 : -1) * 0.3F);
                // The 24th power of the clamped sine stays near zero most of the cycle and peaks
                // briefly, giving a short glint; the check below skips drawing when it is
                // invisible.
                float gl = (float) Math.pow(Math.max(0.0D, Math.sin(this.time * 1.7F + i * 2.4F)), 24.0D);
                if (gl > 0.02F) {
                    out.sprite(at[0], at[1] + size * 0.3F, at[2], 0.14F * sz * gl,
                            AuraEffects.mix(c, 16777215, 0.6F), gl, 11);
                }
            }
            out.sprite(0.0F, 0.03F, 0.0F, 1.3F * sz, AuraEffects.color(this.kind, s, 0.9F, 0.0F, this.time), 0.15F, 2);
            out.sprite(0.0F, 0.04F, 0.0F, 0.95F * sz / 0.74F, AuraEffects.color(this.kind, s, 0.7F, 0.0F, this.time), 0.22F, 261);
            for (int i = 0; i < 12; i++) {
                float a = i * 6.2831855F / 12.0F + this.time * 0.1F;
                float pulse = (float) Math.pow(0.5D + 0.5D * Math.sin(this.time * 2.2F - i * 0.9F), 3.0D);
                out.sprite(0.62F * sz * AuraEffects.cos(a), 0.05F, 0.62F * sz * AuraEffects.sin(a), 0.09F * sz,
                        AuraEffects.color(this.kind, s, 0.3F + 0.5F * pulse, i / 12.0F, this.time),
                        0.45F + 0.55F * pulse, 265, -a - 1.5707964F);
            }
        }

        private static int wispCount(Settings s) {
            // With density 1 this gives round(4 * 1.0) = 4 wisps; the result is clamped to 3..6.
            return Math.max(3, Math.min(6, Math.round(4.0F * (0.5F + 0.5F * s.density()))));
        }

        private static float[] wisp(int i, int n, float tt, Settings s) {
            // Even and odd wisps orbit in opposite directions, and each index turns a little
            // faster than the last.
            float dir = i % 2 == 0 ? 1.0F : -1.0F;
            float a = tt * (0.9F + 0.15F * i) * dir + i * 6.2831855F / n;
            float r = (0.75F + 0.15F * AuraEffects.sin(tt * 1.3F + i * 2)) * s.size();
            float y = 0.95F + 0.55F * AuraEffects.sin(tt * 0.8F + i * 1.9F) + 0.1F * AuraEffects.sin(tt * 2.6F + i);
            return new float[]{r * AuraEffects.cos(a), y, r * AuraEffects.sin(a)};
        }
    }
}
