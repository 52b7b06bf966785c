package net.bravovan.velo.client.cosmetics.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class AuraEffects {
    /**
     * This value is also compared against particle shapes in move2.
     */
    public static final int LANTERN = 15;
    public static final int RAINBOW = PALETTE.length + 1;

    // global multiplier on particle spawn rates
    public static float particleScale = 1.0F;

    private static final class P {
        double x, y, z;
        float vx, vy, vz;
        float age, life, size, seed;
        int shape;
        float rot, spin;
        int tint;       // colour or index, depending on the effect
    }

    public static final class Emitter {
        private final Kind kind;
        private final Random random = new Random();
        private float time;

        private static final int[] FIREWORK_COLORS = {
                0xFF4D6D, 0xFFD84D, 0x5CFFB0, 0x6FA8FF,
                0xD86CFF, 0xFF8A3D
        };
        // fractional spawn carry-over, one slot per spawn site
        private final float[] debts = new float[3];
        private final List<P> bursts = new ArrayList<>();
        private static final int BARS = 32;
        private static final float BEAT = 0.47F;

        private int count(float t, float perSecond, int slot) {
            // Fractional spawns carry over between frames, so low rates still spawn on average.
            // For example, with t=0.05, perSecond=9 and scale 1, each frame adds 0.45: the slot
            // goes 0.45, 0.9, 1.35, which returns 0, 0, 1 and keeps 0.35. Each slot index must
            // stay below 3, the length of debts.
            debts[slot] += t * perSecond * particleScale;
            int n = (int) debts[slot];
            debts[slot] -= n;
            return n;
        }

        private P spawn(double x, double y, double z, float life, float size, int shape) {
            P p = new P();
            p.x = x; p.y = y; p.z = z;
            p.life = life;
            p.size = size;
            p.shape = shape;
            add(p);
            return p;
        }

        /** Fade in over age*in clamped at 1, fade out over the remaining life. */
        private static float fade(P p, float in, float out) {
            // For example, with in=4, out=2 and life 2, age 0.1 gives 0.4, age 1 gives 1, and age
            // 1.8 gives 0.4. Past its life the value clamps to 0.
            return Math.max(0.0F, Math.min(1.0F, Math.min(p.age * in, (p.life - p.age) * out)));
        }

        private static float twinkle(P p, float rate) {
            // This stays between 0.1 and 1.0. The seed term offsets the phase so particles do not
            // pulse in step.
            return 0.55F + 0.45F * sin(p.age * rate + p.seed * 40.0F);
        }

        private void emitSeraph(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();

            // halo: rings spawned above the head, sinking slowly
            for (int k = count(t, 3.2F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.3F, 1.05F) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(2.35F, 2.75F), pz + Math.sin(a) * r,
                        rnd(5.5F, 7.0F), rnd(0.10F, 0.14F) * sz, 7);
                p.vy = -rnd(0.24F, 0.34F);
                p.spin = rnd(1.5F, 2.3F);
            }

            // sparkle: small glints drifting up around the body
            for (int k = count(t, 9.0F * s.density(), 1); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.25F, 0.95F) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.1F, 2.2F), pz + Math.sin(a) * r,
                        rnd(1.0F, 1.6F), rnd(0.045F, 0.075F) * sz, 11);
                p.vy = rnd(0.12F, 0.3F);
            }
        }

        private void emitSakura(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            for (int k = count(t, 24.0F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.45F, 0.95F) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.0F, 0.5F), pz + Math.sin(a) * r,
                        rnd(3.2F, 4.4F), rnd(0.055F, 0.085F) * sz, 8);
                p.vy = rnd(0.4F, 0.65F);
                p.rot = rnd(0.0F, (float) (Math.PI * 2));
                p.spin = rnd(2.0F, 5.0F) * (random.nextBoolean() ? 1 : -1);
            }
        }

        private void emitGalaxy(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();

            // comets: streaks that whip around the rim and fall
            for (int k = count(t, 0.7F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float dir = random.nextBoolean() ? 1.0F : -1.0F;
                float r = 1.3F * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(2.3F, 2.9F), pz + Math.sin(a) * r,
                        rnd(0.55F, 0.8F), rnd(0.060F, 0.080F) * sz, 1004);
                p.vx = -sin(a) * 2.2F * dir;
                p.vz = cos(a) * 2.2F * dir;
                p.vy = -rnd(1.0F, 1.5F);
            }

            for (int k = count(t, 10.0F * s.density(), 1); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                // sqrt keeps the dust uniform across the disc instead of clumping at the centre
                float r = (float) Math.sqrt(random.nextFloat()) * 1.3F * sz;
                P p = spawn(px + Math.cos(a) * r, py + 0.06, pz + Math.sin(a) * r,
                        rnd(1.5F, 2.4F), rnd(0.025F, 0.045F) * sz, 1);
                p.vy = rnd(0.25F, 0.5F);
            }
        }

        private void emitCrystal(float t, Settings s, double px, double py, double pz) {
            int n = shardCount(s);
            for (int k = count(t, 12.0F * s.density(), 0); k > 0; k--) {
                // nextInt needs n > 0, so shardCount must return at least 1. The same holds for
                // butterflyCount and ribbonCount.
                int i = random.nextInt(n);
                float[] at = shard(i, n, s);
                P p = spawn(px + at[0] + rnd(-0.06F, 0.06F), py + at[1] + rnd(-0.12F, 0.12F),
                        pz + at[2] + rnd(-0.06F, 0.06F), rnd(0.9F, 1.5F), rnd(0.035F, 0.060F) * s.size(), 11);
                p.vx = rnd(-0.1F, 0.1F);
                p.vy = rnd(-0.18F, 0.05F);
                p.vz = rnd(-0.1F, 0.1F);
                // tint carries the shard index
                p.tint = i;
            }
        }

        private void emitSoul(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            for (int k = count(t, 14.0F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.55F, 0.7F) * sz;
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                        rnd(1.2F, 1.8F), rnd(0.035F, 0.055F) * sz, 0);
                p.vy = rnd(0.6F, 1.0F);
            }
        }

        private void emitButterflies(float t, Settings s, double px, double py, double pz) {
            int n = butterflyCount(s);
            for (int k = count(t, 10.0F * s.density(), 0); k > 0; k--) {
                int i = random.nextInt(n);
                // Positions are sampled at the current emitter time, so sparkles shed from where
                // each butterfly is now.
                float[] at = butterfly(i, s, time);
                P p = spawn(px + at[0], py + at[1], pz + at[2],
                        rnd(1.0F, 1.6F), rnd(0.03F, 0.05F) * s.size(), 11);
                p.vx = rnd(-0.08F, 0.08F);
                p.vy = -rnd(0.10F, 0.30F);
                p.vz = rnd(-0.08F, 0.08F);
                p.tint = i;
            }
        }

        private void emitFireworks(float t, Settings s, double px, double py, double pz) {
            for (int k = count(t, 1.1F * s.density(), 0); k > 0; k--) {
                float a = rnd(0.0F, (float) (Math.PI * 2));
                float r = rnd(0.55F, 0.9F) * s.size();
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                        rnd(0.55F, 0.62F), 0.07F * s.size(), 1000);
                p.vx = -cos(a) * rnd(0.1F, 0.3F);
                p.vy = rnd(4.2F, 4.6F);
                p.vz = -sin(a) * rnd(0.1F, 0.3F);
            }
        }

        /** Blooms one firework from a dying rocket: a type + a primary/secondary colour pair. */
        private void burst(P rocket, Settings s) {
            float sz = s.size();
            int type = random.nextInt(3);
            int c1 = burstColor(s);
            // About 35% of shells get a second colour, which alternates with the first by spark
            // index.
            int c2 = random.nextFloat() < 0.35F ? burstColor(s) : c1;

            // The flash spawns before the sparks, so it shares the rocket's position and colour
            // c1.
            P flash = spawn(rocket.x, rocket.y, rocket.z, 0.30F, 0.7F * sz, 1003);
            flash.tint = c1;

            // With density 1 the factor is 1.0, giving 30 ring or 44 sphere sparks. The factor
            // caps at 1.6 from density 2.5 up (48 or 70), and at density 0 it is 0.6 (18 or 26).
            int n = Math.round((type == 1 ? 30 : 44)
                    * Math.min(1.6F, 0.6F + 0.4F * s.density()));
            // willow (type 2) shells open slower
            float speed = (type == 2 ? 1.15F : 1.6F) * sz;

            // each shell gets its own orientation so bursts face different ways
            float tilt = rnd(0.3F, 0.9F);
            float turn = rnd(0.0F, (float) (Math.PI * 2));

            for (int k = 0; k < n; k++) {
                float dx, dy, dz;
                if (type == 1) {
                    float a = k * (float) (Math.PI * 2) / n;
                    float rx = cos(a), rz = sin(a);
                    // tilt about X, yaw about Y
                    float ry = -rz * sin(tilt);
                    rz *= cos(tilt);
                    dx = rx * cos(turn) - rz * sin(turn);
                    dz = rx * sin(turn) + rz * cos(turn);
                    dy = ry;
                } else {
                    // sphere
                    dy = rnd(-1.0F, 1.0F);
                    float a = rnd(0.0F, (float) (Math.PI * 2));
                    // A uniform height combined with a uniform angle spreads directions evenly
                    // over the sphere, without bunching at the poles.
                    float rr = (float) Math.sqrt(1.0F - dy * dy);
                    dx = rr * cos(a);
                    dz = rr * sin(a);
                }

                float v = speed * rnd(0.85F, 1.05F);
                P p = spawn(rocket.x, rocket.y, rocket.z,
                        type == 2 ? rnd(1.6F, 2.1F) : rnd(0.95F, 1.35F),
                        rnd(0.065F, 0.085F) * sz,
                        type == 2 ? 1002 : 1001);
                // The sparks inherit part of the rocket's motion, more horizontally than
                // vertically, so the burst drifts with it.
                p.vx = dx * v + rocket.vx * 0.3F;
                p.vy = dy * v + rocket.vy * 0.15F;
                p.vz = dz * v + rocket.vz * 0.3F;
                // willow is warm, unless the colour setting overrides it
                p.tint = type == 2 && s.color() == 0 ? 0xFFC45C : (k % 2 == 0 ? c1 : c2);
            }
        }

        private int burstColor(Settings s) {
            // Colour 0 picks from the fixed firework table, and RAINBOW picks a random hue. Any
            // other value defers to color() for this kind.
            if (s.color() == 0) return FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
            if (s.color() == RAINBOW) return hsv(random.nextFloat(), 0.7F, 1.0F);
            return color(kind, s, random.nextFloat(), 0.0F, time);
        }

        private void emitDragon(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();

            for (int d = 0; d < 2; d++) {
                boolean yin = d == 1;
                float[] head = dragonSpine(time, sz, yin);
                float[] neck = dragonSpine(time - 0.06F, sz, yin);
                float hx = head[0] - neck[0], hy = head[1] - neck[1], hz = head[2] - neck[2];
                // Clamping the length keeps the division finite when head and neck land on the
                // same point.
                float len = Math.max(0.0001F, (float) Math.sqrt(hx * hx + hy * hy + hz * hz));
                hx /= len; hy /= len; hz /= len;

                // fire: breathed ahead of each head
                for (int k = count(t, 9.0F * s.density(), d); k > 0; k--) {
                    P p = spawn(px + head[0] + hx * 0.15F * sz,
                            py + head[1] + hy * 0.15F * sz,
                            pz + head[2] + hz * 0.15F * sz,
                            rnd(0.5F, 0.8F), rnd(0.05F, 0.08F) * sz, 0);
                    float v = rnd(0.8F, 1.4F);
                    p.vx = hx * v + rnd(-0.35F, 0.35F);
                    p.vy = hy * v + rnd(-0.2F, 0.35F);
                    p.vz = hz * v + rnd(-0.35F, 0.35F);
                    // tint marks which dragon
                    p.tint = d;
                }
            }

            // scales: glints shed along the body behind the head
            for (int k = count(t, 6.0F * s.density(), 2); k > 0; k--) {
                int d = random.nextInt(2);
                // Sampling the spine 0.2 to 3.4 time units in the past puts scales along the body
                // trailing behind the head.
                float[] at = dragonSpine(time - rnd(0.2F, 3.4F), sz, d == 1);
                P p = spawn(px + at[0], py + at[1], pz + at[2],
                        rnd(1.0F, 1.5F), rnd(0.035F, 0.055F) * sz, 11);
                p.vy = -rnd(0.05F, 0.2F);
                p.tint = d;
            }
        }

        private void emitRibbons(float t, Settings s, double px, double py, double pz) {
            int n = ribbonCount(s);
            for (int k = count(t, 14.0F * s.density(), 0); k > 0; k--) {
                int i = random.nextInt(n);
                float f = rnd(0.1F, 0.9F);
                // a random point along a random ribbon
                float[] at = ribbonPoint(i, n, f, s);
                P p = spawn(px + at[0], py + at[1], pz + at[2],
                        rnd(1.0F, 1.6F), rnd(0.03F, 0.05F) * s.size(),
                        random.nextInt(3) == 0 ? 11 : 0);
                // lazy drift so the train reads as loose ribbon, not a rigid curve
                p.vx = rnd(-0.06F, 0.06F);
                p.vy = rnd(-0.08F, 0.10F);
                p.vz = rnd(-0.06F, 0.06F);
                // rot carries f, the position along the ribbon
                p.rot = f;
            }
        }

        private final float[] barLevel = new float[BARS];
        private final float[] barPeak = new float[BARS];
        private final float[] peakFall = new float[BARS];
        private int lastBeat = -1;
        private static final int ROLE_RAIN = 1007;
        private static final int ROLE_SPLASH = 1008;
        private static final int ROLE_DROPLET = 1009;
        private static final float STRIKE = 1.4F;

        /** Kick envelope: 1 on the beat, decaying exponentially until the next one. */
        private float kick() {
            // time % BEAT / BEAT runs from 0 up to just under 1 within a beat, so the envelope
            // falls from 1 to about e^-7 (roughly 0.001) just before the next kick.
            return (float) Math.exp(-(time % BEAT) / BEAT * 7.0F);
        }

        private void updateBass(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            float env = kick();
            for (int i = 0; i < BARS; i++) {
                // low bars at both ends of the ring react most to the kick
                float bass = (float) Math.pow(Math.abs(cos(i * (float) (Math.PI * 2) / 32.0F * 0.5F)), 3.0);
                float target = 0.12F
                        + env * (0.35F + 0.5F * bass) * (0.75F + 0.25F * sin(i * 0.9F + time * 2.1F))
                        + 0.22F * (0.5F + 0.5F * sin(time * 7.3F + i * 1.7F))
                        * (0.5F + 0.5F * sin(time * 3.1F - i * 0.6F));
                // bars jump up instantly and fall back at a fixed rate
                barLevel[i] = target > barLevel[i] ? target : Math.max(target, barLevel[i] - 2.2F * t);
                if (barLevel[i] >= barPeak[i]) {
                    barPeak[i] = barLevel[i];
                    // Reaching the peak resets its fall speed, so the marker pauses before
                    // dropping again.
                    peakFall[i] = 0.0F;
                } else {
                    // peak markers fall with growing speed
                    peakFall[i] += 2.5F * t;
                    // peakFall grows by 2.5 per second each second, so the marker accelerates
                    // downward and is held at or above the bar.
                    barPeak[i] = Math.max(barLevel[i], barPeak[i] - peakFall[i] * t);
                }
            }
            int beat = (int) (time / BEAT);
            if (beat != lastBeat) {
                // every fourth beat is a drop
                boolean drop = lastBeat >= 0 && beat % 4 == 0;
                lastBeat = beat;
                spawn(px, py + 0.04, pz, 0.65F, 0.3F * sz, 1005);
                if (drop) {
                    spawn(px, py + 0.05, pz, 0.6F, 0.58F * sz, 1006).vy = 3.6F;
                    // At density 1 a drop throws 12 sparks. This count ignores particleScale.
                    for (int k = 0; k < Math.round(12.0F * s.density()); k++) {
                        float a = rnd(0.0F, (float) (Math.PI * 2));
                        float r = 0.8F * sz;
                        P p = spawn(px + Math.cos(a) * r, py + rnd(0.3F, 0.7F), pz + Math.sin(a) * r,
                                rnd(0.5F, 0.75F), rnd(0.04F, 0.06F) * sz, 11);
                        p.vx = cos(a) * rnd(1.0F, 1.8F);
                        p.vy = rnd(1.0F, 2.0F);
                        p.vz = sin(a) * rnd(1.0F, 1.8F);
                    }
                }
            }
        }

        /**
         * This runs per particle per frame and adjusts motion by kind. Only the shapes tested here
         * are touched; others keep their spawn velocity.
         */
        private void move2(P p, float t, double px, double pz) {
            switch (kind) {
                case SERAPH:
                    if (p.shape == 7) {
                        // halo rings rock as they sink
                        float phase = p.age * p.spin + p.seed * 20.0F;
                        float axis = p.seed * (float) (Math.PI * 2);
                        p.rot = 0.85F * sin(phase);
                        p.vx = cos(axis) * cos(phase) * 0.3F;
                        p.vz = sin(axis) * cos(phase) * 0.3F;
                    }
                    break;
                case SAKURA:
                    // orbit the player with a slow growth factor, so the petals spread outward
                    double dx = p.x - px;
                    double dz = p.z - pz;
                    // The rotation step scales with t, and growth compounds each frame at 1 +
                    // 0.08t, which comes to roughly 8% more radius per second.
                    double w = (1.5 + 0.6 * p.seed) * t;
                    double grow = 1.0 + 0.08 * t;
                    p.x = px + (dx * Math.cos(w) - dz * Math.sin(w)) * grow;
                    p.z = pz + (dx * Math.sin(w) + dz * Math.cos(w)) * grow;
                    // The initial lift decays, so petals rise and then hover.
                    p.vy *= 1.0F - 0.12F * t;
                    // flutter so petals catch air instead of ribbon straight down
                    p.vx = sin(p.age * 3.1F + p.seed * 17.0F) * 0.12F;
                    p.vz = cos(p.age * 2.7F + p.seed * 11.0F) * 0.12F;
                    p.rot += p.spin * t;
                    break;
                case GALAXY:
                    if (p.shape == 1) {
                        double ox = p.x - px;
                        double oz = p.z - pz;
                        double aw = 0.45 * t;
                        // Rotating the offset keeps its length, so dust keeps its radius while
                        // orbiting at 0.45 radians per second.
                        p.x = px + ox * Math.cos(aw) - oz * Math.sin(aw);
                        p.z = pz + ox * Math.sin(aw) + oz * Math.cos(aw);
                    }
                    break;
                case SOUL:
                    // gentle lateral motion
                    p.vx = sin(p.age * 4.0F + p.seed * 10.0F) * 0.15F;
                    p.vz = cos(p.age * 3.4F + p.seed * 7.0F) * 0.15F;
                    break;
                case BASS:
                    if (p.shape == 11) p.vy -= 5.0F * t;
                    break;
                case RAIN:
                    // droplets fall under gravity
                    if (p.shape == ROLE_DROPLET) {
                        p.vy -= 6.0F * t;
                    }
                    break;
                case LANTERN:
                    // LANTERN serves both as the kind and as the shape id tested here.
                    if (p.shape == LANTERN) {
                        // flames sway independently so the cluster flickers instead of marching together
                        p.vx = sin(p.age * p.spin + p.seed * 10.0F) * 0.06F;
                        p.vz = cos(p.age * p.spin * 0.8F + p.seed * 7.0F) * 0.06F;
                        p.rot = sin(p.age * p.spin + p.seed * 10.0F) * 0.08F;
                    }
                    break;
                case CHRONO:
                    {
                        double cx = p.x - px;
                        double cz = p.z - pz;
                        double cw = 0.8 * t;
                        // Every CHRONO particle orbits at 0.8 radians per second, whatever its
                        // shape.
                        p.x = px + cx * Math.cos(cw) - cz * Math.sin(cw);
                        p.z = pz + cx * Math.sin(cw) + cz * Math.cos(cw);
                    }
                    break;
                case PYJAMA:
                    if (p.shape == 28) {
                        // flutters side to side as it falls, rot tilts the quad in place
                        p.vx = sin(p.age * p.spin + p.seed * 9.0F) * 0.14F;
                        p.rot = 0.35F * sin(p.age * p.spin + p.seed * 9.0F);
                    } else if (p.shape == 6) {
                        // slowly circles the player
                        double ox = p.x - px;
                        double oz = p.z - pz;
                        double aw = 0.18 * t;
                        p.x = px + ox * Math.cos(aw) - oz * Math.sin(aw);
                        p.z = pz + ox * Math.sin(aw) + oz * Math.cos(aw);
                    }
                    break;
                case LUCKY:
                    // coins fall and tumble, their horizontal drift slows
                    if (p.shape == 25) {
                        p.vy -= 5.5F * t;
                        p.rot += p.spin * t;
                        // The drag factor is clamped at 0, so a long frame stops drift instead of
                        // reversing it. The same clamp is used in the firework and dragon cases.
                        float drag = Math.max(0.0F, 1.0F - 0.6F * t);
                        p.vx *= drag;
                        p.vz *= drag;
                    }
                    break;
                case FIREWORK:
                    if (p.shape == 1000) {
                        // rocket climbs against gravity with a slight wobble
                        p.vy -= 3.0F * t;
                        p.vx += sin(p.age * 30.0F + p.seed * 40.0F) * 0.6F * t;
                    } else if (p.shape == 1001) {
                        // drag + gravity: the shell blooms then droops
                        float drag = Math.max(0.0F, 1.0F - 1.5F * t);
                        p.vx *= drag;
                        p.vy = p.vy * drag - 1.6F * t;
                        p.vz *= drag;
                    } else if (p.shape == 1002) {
                        // willow sparks: lighter drag and gravity, so they hang longer
                        float drag = Math.max(0.0F, 1.0F - 1.1F * t);
                        p.vx *= drag;
                        p.vy = p.vy * drag - 1.2F * t;
                        p.vz *= drag;
                    }
                    break;
                case DRAGON:
                    // flame: brakes fast and rises
                    if (p.shape == 0) {
                        float drag = Math.max(0.0F, 1.0F - 1.8F * t);
                        p.vx *= drag;
                        // Flames lose speed fast and gain a small upward push, so they curl upward
                        // after leaving the mouth.
                        p.vy = p.vy * drag + 0.3F * t;
                        p.vz *= drag;
                    }
                    break;
                case BLADES:
                    if (p.shape == 11) p.vy -= 5.0F * t;
                    break;
                default:
                    break;
            }
        }
    }
}
