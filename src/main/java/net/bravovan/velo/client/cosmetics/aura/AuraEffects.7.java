package net.bravovan.velo.client.cosmetics.aura;
import java.util.Random;

/**
 * Holds the aura cosmetics. Each Emitter animates off its own time field, and draw methods take no
 * time argument, so they always show the current time.
 */
public final class AuraEffects {

    private static final class P {
        double x, y, z; float vx, vy, vz;
        float age, life, size, seed; int shape; float rot, spin; int tint;
    }

    /**
     * One emitter per aura kind. Its time, lastStrike and luckyLast fields carry state between
     * frames, so one instance should not be shared between two wearers.
     */
    public static final class Emitter {
        private final Kind kind;

        private final Random random = new Random();
        private float time;

        /**
         * Starts at -1 so the very first strike, index 0, still sprays.
         */
        private int lastStrike = -1;           // last blade strike that already sprayed
        /**
         * Starts at 0, which emitLucky reads as "no previous call", so no burst fires on the first
         * frame.
         */
        private float luckyLast;               // time of the previous lucky emit

        // --- koi: a pond with lilies and circling fish ------------------------
        private void drawKoi(Settings s, Out out) {
            float sz = s.size();
            // water: pond + lighter rim + soft ring
            int water = (s.color() == 0) ? 0x2BB8C9
                : mix(color(kind, s, 1f, 0f, time), 0x000000, 0.25f);
            out.sprite(0, 0.03f, 0, 1.35f * sz, water, 0.32f, 2);
            out.sprite(0, 0.035f, 0, 0.90f * sz, mix(water, 0xFFFFFF, 0.3f), 0.15f, 2);
            out.sprite(0, 0.04f, 0, 1.15f * sz / 0.74f, mix(water, 0xFFFFFF, 0.4f), 0.30f, 261);

            // ripples: rings that spread and fade at random spots on the water
            for (int k = 0; k < 4; k++) {
                float per = 2.4f;
                // The 0.6 s offsets stagger the four ripples, so one starts every 0.6 s.
                float tt = time + k * 0.6f;
                float ph = (tt % per) / per;
                // Changes once per 2.4 s cycle, so each ripple lands on a new spot every cycle.
                // Since k < 4 < 7, the four slots never share a hash key. Example: time 5, k 1
                // gives tt 5.6, ph 0.333 and at 15.
                int at = (int) (tt / per) * 7 + k;
                float a = hash(at, 15) * 6.2831855f;
                float r = (0.30f + 0.70f * hash(at, 16)) * sz;
                // The radius grows from 0.03 to 0.33 * sz over the cycle while the alpha falls
                // from 0.6 to 0, so each ring fades out as it reaches full size.
                float rr = 0.03f + ph * 0.30f * sz;
                out.sprite(r * cos(a), 0.045f, r * sin(a), rr / 0.74f,
                    mix(water, 0xFFFFFF, 0.6f), (1f - ph) * 0.6f, 261);
            }

            // lilies: pads around the edge, every other one with a bloom
            for (int i = 0; i < 5; i++) {
                float a = i * 6.2831855f / 5f + 0.3f + time * 0.05f;
                float r = (0.95f + 0.10f * hash(i, 17)) * sz;
                float x = r * cos(a), z = r * sin(a);
                out.sprite(x, 0.05f, z, 0.15f * sz,
                    s.color() == 0 ? 0x56C26A : color(kind, s, 1f, i / 5f, time), 0.85f,
                    273, hash(i, 18) * 6.2831855f + 0.15f * sin(time * 0.4f + i));
                // Blooms only on pads 0, 2 and 4.
                if (i % 2 == 0) {
                    int petal = s.color() == 0 ? 0xFF9ECF : color(kind, s, 0f, i / 5f, time);
                    for (int k = 0; k < 6; k++) {
                        float pa = k * 6.2831855f / 6f + i;
                        out.sprite(x + 0.03f * sz * cos(pa), 0.07f,
                            z + 0.03f * sz * sin(pa), 0.035f * sz, petal, 0.9f,
                            264, -pa - 1.5707964f);
                    }
                    out.sprite(x, 0.08f, z, 0.03f * sz, 0xFFF4A0, 0.9f, 267);
                }
            }

            // koi: a soft glow plus the fish, alternate ones swimming the other way
            int n = koiCount(s);
            // With koiCount returning 0 or less, the loop is skipped, so the divisions by n never
            // run.
            for (int i = 0; i < n; i++) {
                float dir = (i % 2 == 0) ? 1f : -1f;
                // The i * 2π / n term spaces the fish evenly at time 0. The speed grows with i, so
                // they drift apart afterwards.
                float a = time * (0.6f + 0.15f * i) * dir + i * 6.2831855f / n;
                float r = (0.55f + 0.25f * hash(i, 9) + 0.08f * sin(time * 0.7f + i)) * sz;
                float x = r * cos(a), z = r * sin(a);
                // face along the swim direction, with a quick wiggle
                float heading = a + dir * (3.1415927f / 2f) + 0.18f * sin(time * 7f + i);

                int c = color(kind, s, (i % 3 == 1) ? 1f : 0f, (float) i / n, time);
                out.sprite(x, 0.05f, z, 0.20f * sz, c, 0.20f, 2);
                out.sprite(x, 0.07f, z, 0.21f * sz * (0.85f + 0.30f * hash(i, 10)), c, 0.95f,
                    269, -heading - 1.5707964f);
            }
        }

        // --- blades: swords orbiting overhead, one at a time diving to strike ---
        // a strike every 1.4 s: down -> hold -> rise, while the orbit keeps turning.

        private static int bladeCount(Settings s) {
            // 8 at density 1, clamped to 5..12
            return Math.max(5, Math.min(12, Math.round(8 * (0.5f + 0.5f * s.density()))));
        }

        /**
         * Clamped smoothstep: 0 gives 0, 0.5 gives 0.5, 1 gives 1, and inputs outside 0..1 are
         * held at the ends. Callers depend on that clamp.
         */
        private static float ease(float x) {
            x = Math.max(0f, Math.min(1f, x));
            return x * x * (3f - 2f * x);
        }

        /** Position of blade {@code i} of {@code n} at time {@code tt}. */
        private static float[] blade(int i, int n, float tt, Settings s) {
            // Strike index and phase in a 1.4 s cycle. floorMod below keeps the blade index in
            // 0..n-1 even when tt is negative, which the afterimages can ask for near time 0.
            // Example: tt 3.0 gives strike 2 and ph 0.143, so blade 2 of 8 is diving.
            int strike = (int) (tt / 1.4f);
            float ph = (tt % 1.4f) / 1.4f;
            float dive = 0f;
            if (Math.floorMod(strike, n) == i) {       // this blade is the one striking
                // Falls over the first 35% of the cycle, using smoothstep squared so it starts
                // slowly and hits hard. It holds at full depth until 55%, then rises over the
                // remaining 45%.
                dive = ph < 0.35f ? ease(ph / 0.35f) * ease(ph / 0.35f)
                    : ph < 0.55f ? 1f : 1f - ease((ph - 0.55f) / 0.45f);
            }
            float a = i * 6.2831855f / n + tt * 0.5f;
            // At full dive the blade swings 12% wider and drops 0.92 below its 1.25 orbit height.
            float r = 0.85f * s.size() * (1f + 0.12f * dive);
            float y = 1.25f + 0.06f * sin(tt * 1.6f + i) - dive * 0.92f;
            return new float[]{r * cos(a), y, r * sin(a)};
        }

        private void updateBlades(float t, Settings s, double px, double py, double pz) {
            // Reads the time field, not t, so the spray lines up with the blade drawn at the same
            // time.
            int strike = (int) (time / 1.4f);
            float ph = (time % 1.4f) / 1.4f;
            // The phase passing 0.35 is the moment the dive bottoms out. The lastStrike check
            // makes it fire only once per 1.4 s cycle. If frames are more than a cycle apart, the
            // skipped strikes never spray.
            if (ph >= 0.35f && strike != lastStrike) {   // impact: spray once per strike
                lastStrike = strike;
                int n = bladeCount(s);
                float[] at = blade(Math.floorMod(strike, n), n, time, s);
                spawn(px + at[0], py + 0.04, pz + at[2], 0.55f, 0.1f * s.size(), 1005);
                // At low density this can round to 0 sparks, leaving only the ground effect.
                for (int k = 0; k < Math.round(10f * s.density()); k++) {
                    P p = spawn(px + at[0], py + 0.06, pz + at[2], rnd(0.4f, 0.7f), rnd(0.04f, 0.06f) * s.size(), 11);
                    float a = rnd(0, 6.2831855f);
                    p.vx = cos(a) * rnd(0.6f, 1.4f);
                    p.vy = rnd(1.0f, 2.2f);
                    p.vz = sin(a) * rnd(0.6f, 1.4f);
                }
            }
        }

        private void drawBlades(Settings s, Out out) {
            float sz = s.size();
            int n = bladeCount(s);
            float ph = (time % 1.4f) / 1.4f;
            // Starts at 1 on impact and decays fast. Example: ph 0.6 gives exp(-2.25), about
            // 0.105.
            float impact = ph >= 0.35f ? (float) Math.exp(-(ph - 0.35f) * 9f) : 0f;   // flash after each hit
            float gr = 0.95f * sz;
            int gc = color(kind, s, 0.6f, 0f, time);
            // two counter-turning squares on the ground
            for (int sq = 0; sq < 2; sq++) {
                // The second square turns the other way and starts 45° off, so the two form an
                // eight-pointed star.
                float base = time * 0.2f * (sq == 0 ? 1 : -1) + sq * 3.1415927f / 4f;
                for (int k = 0; k < 4; k++) {
                    float a1 = base + k * 3.1415927f / 2f;
                    float a2 = a1 + 1.5707964f;
                    out.beam(gr * cos(a1), 0.04f, gr * sin(a1), gr * cos(a2), 0.04f,
                        gr * sin(a2), 0.025f * sz, gc, 0.35f + 0.5f * impact);
                }
            }
            out.sprite(0, 0.045f, 0, gr / 0.74f, gc, 0.3f + 0.4f * impact, 261);
            out.sprite(0, 0.045f, 0, 0.6f * sz / 0.74f, gc, 0.2f + 0.3f * impact, 261);
            out.sprite(0, 0.03f, 0, 1.3f * sz, color(kind, s, 1f, 0f, time),
                0.1f + 0.25f * impact, 2);
            for (int i = 0; i < n; i++) {
                int c = color(kind, s, hash(i, 19) * 0.6f, (float) i / n, time);
                float sway = 0.08f * sin(time * 1.3f + i * 1.7f);
                // Drawn oldest first, sampled 35 ms apart. Alpha runs from 0.055 at k 3 up to
                // 0.165 at k 1, so the trail fades behind the blade.
                for (int k = 3; k >= 1; k--) {         // fading afterimages
                    float[] g = blade(i, n, time - k * 0.035f, s);
                    out.sprite(g[0], g[1], g[2], 0.33f * sz, c, 0.22f * (1f - k / 4f), 526, 3.1415927f + sway);
                }
                float[] p = blade(i, n, time, s);
                out.sprite(p[0], p[1], p[2], 0.3f * sz, c, 0.18f, 0);
                out.sprite(p[0], p[1], p[2], 0.33f * sz, mix(c, 0xFFFFFF, 0.25f), 0.95f, 526,
                    3.1415927f + sway);
            }
        }

        // --- pyjama: a sleepy moon overhead ------------------------------------
        private void emitPyjama(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            // The last argument to count differs for each stream in this method, so each stream is
            // metered on its own.
            for (int k = count(t, 1.1f * s.density(), 0); k > 0; k--) {   // rising from above the head
                float a = rnd(0, 6.2831855f);
                P p = spawn(px + Math.cos(a) * 0.30 * sz, py + 1.70, pz + Math.sin(a) * 0.30 * sz,
                    rnd(2.0f, 2.5f), rnd(0.060f, 0.085f) * sz, 28);
                p.vy = rnd(0.16f, 0.22f); p.spin = rnd(1.6f, 2.2f);
            }
            for (int k = count(t, 4.0f * s.density(), 1); k > 0; k--) {   // drifting around the body
                float a = rnd(0, 6.2831855f), r = rnd(0.60f, 1.20f) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.30f, 2.10f), pz + Math.sin(a) * r,
                    rnd(1.2f, 2.0f), rnd(0.05f, 0.08f) * sz, 1);
                p.vy = rnd(-0.03f, 0.03f);
            }
            for (int k = count(t, 1.5f * s.density(), 2); k > 0; k--) {   // near the ground
                float a = rnd(0, 6.2831855f), r = rnd(0.5f, 0.9f) * sz;
                spawn(px + Math.cos(a) * r, py + rnd(0.05f, 0.25f), pz + Math.sin(a) * r,
                    rnd(3.0f, 4.0f), rnd(0.25f, 0.35f) * sz, 6);
            }
        }

        // --- lanterns ------------------------------------------------------------

        private void emitLanterns(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            for (int k = count(t, 2.2f * s.density(), 0); k > 0; k--) {   // lanterns rising
                float a = rnd(0, 6.2831855f), r = rnd(0.45f, 1.1f) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.2f, 1.2f), pz + Math.sin(a) * r,
                    rnd(6f, 8f), rnd(0.12f, 0.16f) * sz, 15);
                p.vy = rnd(0.30f, 0.45f); p.spin = rnd(0.8f, 1.4f);
            }
            for (int k = count(t, 5.0f * s.density(), 1); k > 0; k--) {   // sparks off the ring
                float a = rnd(0, 6.2831855f), r = 0.7f * sz;
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                    rnd(1.0f, 1.6f), rnd(0.025f, 0.04f) * sz, 0);
                p.vy = rnd(0.3f, 0.6f);
            }
        }

        // --- lucky: three charms circling the waist, each bursting once per 2.6 s ---

        private float[] luckyPos(int i, float at, float sz) {
            // The three charms sit 120° apart on one orbit.
            float a = at * 0.55f + i * 6.2831855f / 3f;
            float r = 0.82f * sz;
            return new float[]{r * cos(a), 1.12f + 0.13f * sin(at * 1.5f + i * 2.1f),
                r * sin(a)};
        }

        /** Phase of charm {@code i} in its burst cycle, 0..1 (0 right after a burst). */
        private float luckyCycle(int i, float at) {
            // This is the fractional part of the cycle. The i / 3 offset staggers the bursts by
            // about 0.87 s, so the charms never burst together.
            float c = at / 2.6f + i / 3f;
            return c - (float) Math.floor(c);
        }

        private void emitLucky(float t, Settings s, double px, double py, double pz) {
            float sz = s.size();
            // Only the time of the previous call is kept. A burst fires when a charm's cycle value
            // drops between calls, which means it wrapped past an integer. This needs calls less
            // than 2.6 s apart. A longer gap can wrap without the value dropping, and then that
            // burst is skipped.
            float before = luckyLast;
            luckyLast = time;
            for (int i = 0; i < 3; i++) {
                // the cycle wrapped since the last call: this charm bursts now
                if (before > 0f && luckyCycle(i, time) < luckyCycle(i, before)) {
                    float[] b = luckyPos(i, time, sz);
                    // At least 3 coins at any density. Example: density 1 gives 7.
                    int coins = Math.max(3, Math.round(7f * s.density()));
                    for (int k = 0; k < coins; k++) {
                        float a = rnd(0, 6.2831855f);
                        float spread = rnd(0.5f, 1.1f) * sz;
                        P p = spawn(px + b[0], py + b[1] + 0.12f * sz, pz + b[2], rnd(0.8f, 1.05f),
                            rnd(0.065f, 0.085f) * sz, 25);
                        // Adding 0.6 times the charm's offset pushes the coins outward, away from
                        // the body.
                        p.vx = cos(a) * spread + b[0] * 0.6f;
                        p.vz = sin(a) * spread + b[2] * 0.6f;
                        // Launch speed scales partly with size, from 0.7x up to 1.0x at size 1.
                        p.vy = rnd(1.6f, 2.4f) * (0.7f + 0.3f * sz);
                        p.spin = rnd(9f, 14f) * (random.nextBoolean() ? 1 : -1);
                        p.rot = rnd(0, 6.2831855f);
                    }
                    for (int k = 0; k < 6; k++) {      // sparkles around the burst
                        P p = spawn(px + b[0] + rnd(-0.2f, 0.2f) * sz, py + b[1] + rnd(-0.15f, 0.25f) * sz,
                            pz + b[2] + rnd(-0.2f, 0.2f) * sz, rnd(0.5f, 0.8f), rnd(0.04f, 0.07f) * sz, 11);
                        p.vy = rnd(0.3f, 0.7f);
                    }
                }
            }
            for (int k = count(t, 3.5f * s.density(), 0); k > 0; k--) {
                float a = rnd(0, 6.2831855f), r = rnd(0.35f, 0.9f) * sz;
                P p = spawn(px + Math.cos(a) * r, py + rnd(0.1f, 1.4f), pz + Math.sin(a) * r,
                    rnd(1.2f, 1.8f), rnd(0.03f, 0.05f) * sz, 11);
                p.vy = rnd(0.25f, 0.45f);
            }
        }

        // =====================================================================
        // render
        // =====================================================================

        private void drawLucky(Settings s, Out out) {
            float sz = s.size();
            // default gold and light violet, recolored when a color is set
            int gold = (s.color() == 0) ? 0xFFC531 : color(kind, s, 0.3f, 0f, time);
            int marks = (s.color() == 0) ? 0xD9C7FF
                : mix(color(kind, s, 0.00f, 0f, time), 0xFFFFFF, 0.55f);

            out.sprite(0, 0.03f, 0, 1.20f * sz, gold, 0.22f, 2);        // platform
            out.sprite(0, 0.04f, 0, 0.95f * sz, gold, 0.35f + 0.10f * sin(time * 2f), 261);

            for (int i = 0; i < 10; i++) {                                  // ring of marks on the floor
                float a = i * 2f * (float) Math.PI / 10f + time * 0.35f;
                float r = 0.70f * sz;
                out.sprite(r * cos(a), 0.06f, r * sin(a), 0.07f * sz,
                    mix(gold, 0xFFFFFF, 0.2f), 0.8f, 281, -a - 1.5707964f);
            }

            for (int i = 0; i < 3; i++) {
                float[] b = luckyPos(i, time, sz);
                float c = luckyCycle(i, time);                         // 0 at the burst, rising to the next
                // The halo swells by 28% at c 0 and is nearly gone by c 0.2, since exp(-2.8) is
                // about 0.06.
                float swell = (float) Math.exp(-c * 14f) * 0.28f;      // flash right after the burst
                // shakes just before it bursts
                float shake = (c > 0.85f) ? sin(time * 60f) * 0.12f * (c - 0.85f) / 0.15f : 0f;
                float size = 0.26f * sz * (1f + swell);
                float rock = 0.12f * sin(time * 1.3f + i * 2f) + shake;
                out.sprite(b[0], b[1], b[2], size * 1.9f, gold, 0.22f + swell * 1.6f, 0);   // halo brightens on burst
                out.sprite(b[0], b[1], b[2], size, gold, 0.97f, 1053, rock);                // the charm, rocking
                out.sprite(b[0], b[1], b[2], size, marks, 0.95f, 1054, rock);               // its markings on top
            }
        }

        private void drawPyjama(Settings s, Out out) {
            float sz = s.size();
            out.sprite(0, 0.03f, 0, 1.2f * sz, color(kind, s, 1f, 0f, time), 0.2f, 2);
            float rock = 0.18f * sin(time * 0.8f);
            float bob = 0.035f * sin(time * 1.1f);
            // the moon above the head, with a soft glow
            int moon = color(kind, s, 0f, 0f, time);
            float moonY = 2.0f + 0.32f * sz + bob;
            out.sprite(0, moonY, 0, 0.4f * sz, moon, 0.26f, 0);
            out.sprite(0, moonY, 0, 0.24f * sz, mix(moon, 0xFFFFFF, 0.35f), 0.98f, 1051, rock);
            for (int i = 0; i < 10; i++) {                                  // twinkling ring around the head
                float a = i * 6.2831855f / 10f + time * 0.25f;
                float r = 0.75f * sz;
                float tw = 0.55f + 0.45f * sin(time * (2.3f + i % 3) + i * 1.7f);
                int c = color(kind, s, i % 2 == 0 ? 0f : 1f, i / 10f, time);
                out.sprite(r * cos(a), 1.9f + 0.08f * sin(time + i), r * sin(a),
                    0.07f * sz * (0.7f + 0.5f * tw), mix(c, 0xFFFFFF, 0.3f), tw, 1);
            }
        }

        private void drawLanterns(Settings s, Out out) {
            float sz = s.size();
            out.sprite(0, 0.03f, 0, 1.2f * sz, color(kind, s, 0.5f, 0f, time), 0.20f, 2);
            for (int i = 0; i < 12; i++) {
                float a = i * 6.2831855f / 12f + 0.2f;
                float x = 0.7f * sz * cos(a), z = 0.7f * sz * sin(a);
                // Each lantern flickers between 0.7 and 1.0, at one of four rates so neighbours
                // drift out of step.
                float flicker = 0.85f + 0.15f * sin(time * (11 + i % 4) + i * 3);
                out.sprite(x, 0.06f, z, 0.13f * sz, color(kind, s, 0.6f, i / 12f, time), 0.30f * flicker, 0);
                out.sprite(x, 0.07f, z, 0.045f * sz * flicker,
                    mix(color(kind, s, 0f, i / 12f, time), 0xFFFFFF, 0.3f), 0.95f, 522);
            }
        }

        // --- chrono: a clock face on the ground, two tilted gyroscope rings above ---
        // each ring spins on its own axis, the second one the other way round.

        private float[] gyro(int k, float th, Settings s) {
            // Builds a point on a flat circle of radius r, tilts it about the x axis, then spins
            // it about the vertical axis, and lifts the whole ring to 1.05.
            float r = 1.08f * s.size();
            float tilt = (k == 0) ? 1.15f : -1.15f;   // ~66 deg: the rings cross
            // Ring 0 turns at 0.6 rad/s and ring 1 at 0.9 rad/s the other way. The k * 1.3 start
            // offset keeps them from lining up at time 0.
            float spin = time * (0.6f + 0.3f * k) * (k % 2 == 0 ? 1f : -1f) + k * 1.3f;
            float x = r * cos(th), z = r * sin(th), y = -z * sin(tilt);
            z *= cos(tilt);
            return new float[]{x * cos(spin) - z * sin(spin), 1.05f + y,
                x * sin(spin) + z * cos(spin)};
        }

        private void drawChrono(Settings s, Out out) {
            float sz = s.size();
            out.sprite(0, 0.03f, 0, 1.3f * sz, color(kind, s, 1f, 0f, time), 0.15f, 2);
            // the clock face, slowly turning
            out.sprite(0, 0.04f, 0, 1.05f * sz, color(kind, s, 0f, 0f, time), 0.85f, 274, -time * 0.05f);
            // the hands
            float am = time * 0.9f;                    // minute: one sweep per 7 s
            float ah = time * 0.075f;                  // hour: one turn per ~84 s
            int c1 = color(kind, s, 1f, 0f, time);
            out.beam(0, 0.05f, 0, 0.82f * sz * cos(am), 0.05f, 0.82f * sz * sin(am), 0.030f * sz, c1, 0.9f);
            out.sprite(0.82f * sz * cos(am), 0.06f, 0.82f * sz * sin(am), 0.06f * sz,
                mix(c1, 0xFFFFFF, 0.5f), 1.0f, 11);
            out.beam(0, 0.05f, 0, 0.55f * sz * cos(ah), 0.05f, 0.55f * sz * sin(ah),
                0.045f * sz, color(kind, s, 0f, 0f, time), 0.9f);
            for (int k = 0; k < 2; k++) {
                int c = color(kind, s, k, k * 0.5f, time);
                float[] prev = gyro(k, 0, s);
                // 40 segments. The loop ends at 2π, which meets the starting point, so the ring
                // closes.
                for (int j = 1; j <= 40; j++) {        // the ring itself
                    float[] q = gyro(k, j * 6.2831855f / 40f, s);
                    out.beam(prev[0], prev[1], prev[2], q[0], q[1], q[2], 0.020f * sz, c, 0.7f);
                    prev = q;
                }
                for (int j = 0; j < 12; j++) {         // beads running along the ring
                    float[] q = gyro(k, j * 6.2831855f / 12f + time * 1.2f * (k == 0 ? 1 : -1), s);
                    out.sprite(q[0], q[1], q[2], (j % 3 == 0 ? 0.060f : 0.035f) * sz,
                        mix(c, 0xFFFFFF, 0.4f), 0.9f, 11);
                }
            }
            // three turning stars beside the rings, each with a soft halo
            for (int g = 0; g < 3; g++) {
                float a = g * 6.2831855f / 3f + time * 0.15f;
                float size = (g == 0 ? 0.16f : g == 1 ? 0.12f : 0.20f) * sz;
                float x = 0.7f * sz * cos(a), z = 0.7f * sz * sin(a);
                float y = 1.55f + g * 0.12f + 0.04f * sin(time + g);
                out.sprite(x, y, z, size * 1.6f, color(kind, s, 0.5f, g / 3f, time), 0.12f, 0);
                // The spin rate is divided by size, so the smallest star turns fastest. Neighbours
                // alternate direction.
                out.sprite(x, y, z, size, color(kind, s, 0.3f * g, g / 3f, time), 0.85f,
                    528, time * 0.18f / size * ((g % 2 == 0) ? 1f : -1f));
            }
        }

        private void emitChrono(float t, Settings s, double px, double py, double pz) {
            // Each spark is randomly one of two shapes, about half each.
            for (int k = count(t, 10f * s.density(), 0); k > 0; k--) {
                float a = rnd(0, 6.2831855f), r = rnd(0.3f, 1.0f) * s.size();
                P p = spawn(px + Math.cos(a) * r, py + 0.1, pz + Math.sin(a) * r,
                    rnd(1.6f, 2.4f), rnd(0.025f, 0.045f) * s.size(), random.nextBoolean() ? 11 : 0);
                p.vy = rnd(0.3f, 0.6f);
            }
        }
    }
}
