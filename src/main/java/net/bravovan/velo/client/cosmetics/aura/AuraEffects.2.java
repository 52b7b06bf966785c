package net.bravovan.velo.client.cosmetics.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class AuraEffects {

    public static final int HEART = 3;
    public static final int KOI = 13;
    public static final int LANTERN = 15;

    private static final class P {
        double x, y, z;
        float vx, vy, vz;
        float age, life;
        float size, seed, rot, spin;
        int shape, tint;
    }

    private static final class Arc {
        float a1, h1, a2, h2, age, life;
        long seed;
    }

    public static final class Emitter {
        private final Kind kind;
        private final List<P> particles = new ArrayList<>();
        private final List<Arc> arcs = new ArrayList<>();
        private final Random random = new Random();

        private float time;
        private float ground;
        private float arcDebt;

        private void emitFrost(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 16f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                // Taking the square root of a uniform value spreads flakes evenly over the disc's
                // area instead of bunching them at the centre.
                float r = (float) Math.sqrt(random.nextFloat()) * 1.15f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                // Flakes start 2.5 to 2.85 above the player and fall slowly, so with 3.0 to 3.8 s
                // of life at 0.3 to 0.45 per second most fade out before reaching the ground.
                p.y = py + 2.5 + rnd(0, 0.35f);
                p.vy = -rnd(0.3f, 0.45f);
                p.life = rnd(3.0f, 3.8f);
                p.size = rnd(0.035f, 0.06f) * s.size();
                p.shape = random.nextFloat() < 0.40f ? 1 : 0;
                add(p);
            }
        }

        // --------------------------------------------------------------- Void

        private void emitVoid(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 22f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                // Void particles all start on a fixed ring of radius 1.7 × size and are drawn
                // inward by the VOID branch of move.
                float r = 1.7f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.15f, 1.8f);
                p.life = rnd(1.4f, 1.9f);
                p.size = rnd(0.07f, 0.11f) * s.size();
                p.shape = 0;
                add(p);
            }
        }

        // Storm

        private void emitStorm(float t, Settings s, double px, double py, double pz) {
            // fractional arcs carry over between frames
            arcDebt += t * 14f * s.density();
            // Only whole arcs spawn; the fraction left stays in arcDebt, so at low frame times a
            // storm still averages 14 × density arcs per second.
            while (arcDebt >= 1) {
                arcDebt -= 1;
                Arc arc = new Arc();
                arc.a1 = rnd(0, (float) (Math.PI * 2));
                arc.h1 = rnd(0.15f, 1.85f);
                // The second endpoint swings 0.6 to 1.7 rad either way from the first, so arcs
                // never collapse to a point.
                arc.a2 = arc.a1 + (random.nextBoolean() ? 1 : -1) * rnd(0.6f, 1.7f);
                // The end height is clamped to 0.05..2.0 so a jump of up to ±0.7 cannot push an
                // arc below the feet or above the head band.
                arc.h2 = Math.max(0.05f, Math.min(2.0f, arc.h1 + rnd(-0.7f, 0.7f)));
                arc.life = rnd(0.22f, 0.34f);
                arc.seed = random.nextLong();
                arcs.add(arc);
                float r = 0.42f * s.size();
                // Each arc throws four sparks from its end point, pushed outward along the arc's
                // end angle.
                for (int k = 0; k < 4; k++) {
                    P p = new P();
                    p.x = px + Math.cos(arc.a2) * r;
                    p.z = pz + Math.sin(arc.a2) * r;
                    p.y = py + arc.h2;
                    p.vx = rnd(-1.4f, 1.4f) + (float) Math.cos(arc.a2) * 0.8f;
                    p.vy = rnd(0.2f, 1.6f);
                    p.vz = rnd(-1.4f, 1.4f) + (float) Math.sin(arc.a2) * 0.8f;
                    p.life = rnd(0.3f, 0.55f);
                    p.size = rnd(0.05f, 0.08f) * s.size();
                    p.shape = 1;
                    add(p);
                }
            }
        }

        // -------------------------------------------------------------- Inferno

        private void emitInferno(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 95f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.40f, 0.62f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.0f, 0.2f);
                p.vy = rnd(1.6f, 2.7f);
                p.life = rnd(0.7f, 1.1f);
                p.size = rnd(0.20f, 0.32f) * s.size();
                p.shape = 0;
                add(p);
            }
            // At most one spark per call, with probability t × 6 × density; at 60 fps with density
            // 1 that is 0.1, about six sparks a second. Once t × 6 × density reaches 1, a spark
            // spawns on every call.
            if (random.nextFloat() < t * 6f * s.density()) {
                P p = new P();
                p.x = px + rnd(-0.3f, 0.3f) * s.size();
                p.z = pz + rnd(-0.3f, 0.3f) * s.size();
                p.y = py + 0.6;
                p.vx = rnd(-0.5f, 0.5f);
                p.vy = rnd(2.5f, 3.6f);
                p.vz = rnd(-0.5f, 0.5f);
                p.life = rnd(0.8f, 1.2f);
                p.size = rnd(0.04f, 0.06f) * s.size();
                p.shape = 1;
                add(p);
            }
        }

        private void emitBloom(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 8f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.55f, 1.05f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.2f, 2.1f);
                // Roughly 70% of bloom particles are pollen (shape 0) and 30% are petals (shape
                // 4); only petals get a downward drift.
                float kind = random.nextFloat();
                if (kind < 0.7f) { // pollen
                    p.shape = 0;
                    p.size = rnd(0.035f, 0.055f) * s.size();
                    p.life = rnd(2.0f, 3.2f);
                } else { // petal
                    p.shape = 4;
                    p.size = rnd(0.07f, 0.11f) * s.size();
                    p.life = rnd(2.6f, 3.6f);
                    p.vy = -rnd(0.15f, 0.3f);
                }
                add(p);
            }
        }

        private void emitHearts(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 7f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.35f, 0.8f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.8f, 1.7f);
                p.vy = rnd(0.45f, 0.7f);
                p.life = rnd(1.6f, 2.2f);
                p.size = rnd(0.07f, 0.12f) * s.size();
                p.shape = HEART;
                add(p);
            }
        }

        private void emitAurora(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 6f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = 1.15f * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.6f, 1.6f);
                p.vy = rnd(0.1f, 0.25f);
                p.life = rnd(1.5f, 2.5f);
                p.size = rnd(0.03f, 0.05f) * s.size();
                p.shape = 1;
                add(p);
            }
        }

        // ------------------------------------------------------------ Festive

        private void emitFestive(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 10f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.3f, 1.2f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(2.2f, 2.8f);
                p.vy = -rnd(0.3f, 0.55f);
                p.life = rnd(4.0f, 6.0f);
                p.size = rnd(0.03f, 0.055f) * s.size();
                p.shape = 1;
                add(p);
            }
        }

        private void emitHologram(float t, Settings s, double px, double py, double pz) {
            int n = count(t, 28f * s.density());
            for (int k = 0; k < n; k++) {
                float a = rnd(0, (float) (Math.PI * 2));
                float r = rnd(0.35f, 0.95f) * s.size();
                P p = new P();
                p.x = px + Math.cos(a) * r;
                p.z = pz + Math.sin(a) * r;
                p.y = py + rnd(0.0f, 0.3f);
                p.vy = rnd(0.5f, 1.1f);
                p.life = rnd(1.2f, 2.0f);
                p.size = rnd(0.016f, 0.032f) * s.size();
                // nextInt(3) == 0 makes about a third of hologram particles shape 1.
                p.shape = random.nextInt(3) == 0 ? 1 : 0;
                add(p);
            }
        }

        /* ------------------------------ RAIN ----------------------------------- */

        private float[] rainAngle = new float[0], rainHead, rainSpeed;
        private int[] rainLength;
        private long[] rainSeed;
        private static final int ROLE_ROCKET = 1000;
        private static final int ROLE_SPARK = 1001;
        private static final int ROLE_WILLOW = 1002;
        private static final int ROLE_FLASH = 1003;
        private static final int ROLE_STREAK = 1004;
        private static final int ROLE_RING = 1005;
        private static final int ROLE_RISER = 1006;

        private void updateRain(float t, Settings s) {
            // Column count grows with density but never drops below 10; whenever it changes, every
            // rain array is rebuilt together so all five keep the same length.
            int columns = Math.max(10, Math.round(36f * s.density()));
            if (rainAngle.length != columns) {
                rainAngle = new float[columns];
                rainHead = new float[columns];
                rainSpeed = new float[columns];
                rainLength = new int[columns];
                rainSeed = new long[columns];
                for (int i = 0; i < columns; i++) {
                    // Columns are spread evenly round the circle with a small random jitter, e.g.
                    // 36 columns sit about 0.175 rad apart, each nudged by up to ±0.08 rad.
                    rainAngle[i] = (float) (i * Math.PI * 2 / columns) + rnd(-0.08f, 0.08f);
                    // resetColumn fills speed, length and seed, but its head height is overwritten
                    // next so the first columns start staggered instead of all falling from the
                    // top together.
                    resetColumn(i);
                    rainHead[i] = rnd(-0.2f, 2.6f);
                }
            }
            for (int i = 0; i < columns; i++) {
                rainHead[i] -= rainSpeed[i] * t;
                // A column is recycled only once its whole tail, length × 0.095 below the head,
                // has passed below -0.1; e.g. a 20-step column resets after its head drops below
                // -2.0.
                if (rainHead[i] + rainLength[i] * 0.095f < -0.1f)
                    resetColumn(i);
            }
        }

        private void resetColumn(int i) {
            rainHead[i] = rnd(2.4f, 3.0f);
            rainSpeed[i] = rnd(1.0f, 2.4f);
            // Length falls in 10..23 because nextInt(14) returns 0..13.
            rainLength[i] = 10 + random.nextInt(14);
            rainSeed[i] = random.nextLong();
        }

        // ---------------------------------------------------- movement & draw

        private void move(P p, float t, Settings s, double px, double py, double pz) {
            switch (kind) {
                case ORBIT -> {
                    // Damping by 1 - 1.5t assumes small frame times; above about 0.67 s the factor
                    // turns negative and reverses velocity.
                    p.vx *= 1f - 1.5f * t;
                    p.vz *= 1f - 1.5f * t;
                }
                case EMBER -> { // swirl around the vertical axis while slowing
                    float w = 1.7f * t;
                    // This rotates the horizontal velocity by angle w, so the ember curls about
                    // the vertical axis without changing speed before the damping step.
                    float vx = p.vx * (float) Math.cos(w) - p.vz * (float) Math.sin(w);
                    float vz = p.vx * (float) Math.sin(w) + p.vz * (float) Math.cos(w);
                    p.vx = vx * (1f - 0.4f * t);
                    p.vz = vz * (1f - 0.4f * t);
                    p.vy *= 1f - 0.15f * t;
                }
                case FROST -> {
                    p.vx = (float) Math.sin(p.age * 1.8f + p.seed * 20f) * 0.22f;
                    p.vz = (float) Math.cos(p.age * 1.4f + p.seed * 13f) * 0.22f;
                }
                case VOID -> { // spiral in toward the player, vanish near the centre
                    // The distance is floored at 0.05 so the divisions below never blow up when a
                    // particle sits on the axis.
                    double dx = px - p.x, dz = pz - p.z, d = Math.max(0.05, Math.sqrt(dx * dx + dz * dz));
                    if (d < 0.18) {
                        // Setting age to life marks the particle as expired; return skips the
                        // position step so it does not overshoot the centre.
                        p.age = p.life;
                        return;
                    }
                    // Inward pull grows from 1.1 to 2.5 over the particle's life, while the 1.25
                    // tangential term keeps it spiralling rather than falling straight in.
                    float pull = 1.1f + 1.4f * (p.age / p.life);
                    p.vx = (float) (dx / d * pull - dz / d * 1.25);
                    p.vz = (float) (dz / d * pull + dx / d * 1.25);
                    // Vertical speed eases the particle toward 1.0 above the player's feet.
                    p.vy = (float) ((py + 1.0 - p.y) * 0.6);
                }
                case STORM -> p.vy -= 6f * t;
                case MATRIX, AURORA, HOLOGRAM -> {
                } // no extra movement
                case INFERNO -> { // jitter, pulled toward a radius that narrows with height
                    p.vx += (float) Math.sin(p.age * 14f + p.seed * 30f) * 2.2f * t;
                    p.vz += (float) Math.cos(p.age * 12f + p.seed * 17f) * 2.2f * t;
                    double dx = p.x - px, dz = p.z - pz, d = Math.max(0.05, Math.sqrt(dx * dx + dz * dz));
                    // Target radius shrinks from 0.50 to 0.38 (× size) as the particle climbs the
                    // first 2 blocks, narrowing the flame column.
                    double want = (0.50 - 0.12 * Math.min(1, (p.y - py) / 2.0)) * s.size();
                    p.vx += (float) (dx / d * (want - d) * 6.0 * t);
                    p.vz += (float) (dz / d * (want - d) * 6.0 * t);
                    // Only flame particles (shape 0) slow their climb; sparks keep their upward
                    // speed.
                    if (p.shape == 0)
                        p.vy *= 1f - 0.5f * t;
                }
                case BLOOM -> {// slow swirl around the player; pollen hovers, petals drift
                    double dx = p.x - px, dz = p.z - pz;
                    double w = 0.35 * t;
                    // Bloom rotates the position itself about the player rather than its velocity,
                    // so the swirl adds to the wobble set below.
                    p.x = px + dx * Math.cos(w) - dz * Math.sin(w);
                    p.z = pz + dx * Math.sin(w) + dz * Math.cos(w);
                    if (p.shape == 0) {
                        p.vx = (float) Math.sin(p.age * 2.3f + p.seed * 9f) * 0.25f;
                        p.vy = (float) Math.cos(p.age * 1.7f + p.seed * 5f) * 0.15f;
                        p.vz = (float) Math.cos(p.age * 2.1f + p.seed * 7f) * 0.25f;
                    } else {
                        p.vx = (float) Math.sin(p.age * 1.6f + p.seed * 11f) * 0.12f;
                        p.vz = (float) Math.cos(p.age * 1.3f + p.seed * 3f) * 0.12f;
                    }
                }
                case HEART -> p.vx = (float) Math.sin(p.age * 3.0f + p.seed * 10f) * 0.18f; // gentle wobble as it rises

                case FESTIVE -> p.vx = (float) Math.sin(p.age * 1.7f + p.seed * 9f) * 0.12f;

                // Kinds not handled here defer to move2, which is given no Settings or py.
                default -> move2(p, t, px, pz);
            }
            p.x += p.vx * t;
            p.y += p.vy * t;
            p.z += p.vz * t;
        }

        public void draw(Settings s, double px, double py, double pz, Out out) {
            float sz = s.size();
            switch (kind) {
                case ORBIT -> drawOrbit(s, out);

                case EMBER -> {
                    float pulse = 0.32f + 0.08f * (float) Math.sin(time * 3.1f); // soft glow
                    out.sprite(0, 0.03f, 0, 1.25f * sz, color(kind, s, 0.6f, 0f, time), pulse, 2);
                }

                case FROST -> drawFrost(s, out);

                case VOID -> drawVoid(s, out);

                case STORM -> drawStorm(s, out);

                case MATRIX -> drawRain(s, out);

                case INFERNO -> { // glowing core + faint heat haze (the rising flames are particles)
                    float pulse = 0.40f + 0.12f * (float) Math.sin(time * 9f)
                            + 0.06f * (float) Math.sin(time * 23f);
                    out.sprite(0, 0.03f, 0, 1.00f * sz, color(kind, s, 0.6f, 0f, time), pulse, 2);
                    out.sprite(0, 0.9f, 0, 0.75f * sz, color(kind, s, 0.7f, 0f, time), 0.08f, 0);
                }

                case BLOOM -> { // ground glow + vines + twinkling dust
                    out.sprite(0, 0.03f, 0, 1.25f * sz, color(kind, s, 0, 0, time), 0.22f, 2);
                    drawVines(s, out);
                    for (int i = 0; i < 8; i++) { // soft twinkling pollen dust
                        float a = i * 0.785f + time * 0.2f;
                        float twinkle = (float) Math.max(0, Math.sin(time * 2.5f + i * 2.1f));
                        out.sprite(0.75f * sz * (float) Math.cos(a), 0.06f, 0.75f * sz * (float) Math.sin(a),
                                0.05f * sz, color(kind, s, 0, i / 8f, time), twinkle * 0.8f, 1);
                    }
                }

                case HEART -> drawHeartRing(s, out);

                case AURORA -> drawAurora(s, out);

                case HOLOGRAM -> drawHologram(s, out);

                case FESTIVE -> drawFestive(s, out);

                case SERAPH -> drawSeraph(s, out);

                case SAKURA -> drawSakura(s, out);

                case GALAXY -> drawGalaxy(s, out);

                case CRYSTAL -> drawCrystal(s, out);

                case SOUL -> drawSoul(s, out);

                case BUTTERFLY -> drawButterflies(s, out);

                case BASS -> drawBass(s, out);

                case FIREWORK -> out.sprite(0, 0.03f, 0, 1.1f * sz, color(kind, s, 0.5f, 0f, time), 0.1f, 2);

                case DRAGON -> drawDragon(s, out);

                case RIBBON -> drawRibbons(s, out);

                case RAIN -> drawRainCloud(s, out);

                case KOI -> {
                    // A NaN ground means no ground height is known, so koi are skipped instead of
                    // drawn at a bad height.
                    if (!Float.isNaN(ground))
                        drawKoi(s, raised(out, ground));
                }

                case BLADES -> drawBlades(s, out);

                case LANTERN -> drawLanterns(s, out);

                case CHRONO -> drawChrono(s, out);

                case PYJAMA -> drawPyjama(s, out);

                case LUCKY -> drawLucky(s, out);
            }

            for (P p : particles) {
                // f is the particle's life fraction, 0 at birth and 1 at expiry; most fades below
                // scale by 1 - f.
                float f = p.age / p.life;
                float x = (float) (p.x - px), y = (float) (p.y - py), z = (float) (p.z - pz);
                switch (kind) {
                    case ORBIT -> out.sprite(x, y, z, p.size * (1 - f * 0.5f), color(kind, s, p.seed, p.seed, time),
                            (1 - f) * 0.9f, 1);
                    case EMBER -> { // flickering ember + hot core
                        float flicker = 0.75f + 0.25f * (float) Math.sin(p.age * 26f + p.seed * 40f);
                        float alpha = (float) Math.pow(1 - f, 1.2) * flicker;
                        int c = color(kind, s, Math.min(1f, f * 1.4f), p.seed, time);
                        out.sprite(x, y, z, p.size * (1 - 0.55f * f), c, alpha, 0);
                        out.sprite(x, y, z, p.size * 0.35f * (1 - f), 0xFFF4D0, alpha * 0.8f, 0); // hot core
                    }
                    case FROST -> {
                        // Fade in over the first third of a second, fade out over the last two
                        // thirds; alpha is capped at 1 in between.
                        float alpha = Math.min(1, Math.min(p.age * 3f, (p.life - p.age) * 1.5f));
                        out.sprite(x, y, z, p.size, color(kind, s, p.seed * 0.6f, p.seed, time), alpha * 0.9f,
                                p.shape);
                    }
                    case VOID -> {
                        float alpha = Math.min(1, p.age * 4f) * (1 - f * 0.4f);
                        int c = color(kind, s, f, p.seed, time);
                        float size = p.size
                                * (0.6f + 0.6f * (float) Math.sin(Math.PI * Math.min(1f, f * 1.2f))); // swell→pinch
                        out.sprite(x, y, z, size, c, alpha, 0); // head
                        for (int k = 1; k <= 3; k++) { // fading trail behind the particle
                            float back = 0.035f * k; // offset back along the velocity
                            // Trail ghosts step back along the velocity, each smaller (78%, 56%,
                            // 34%) and dimmer (0.42, 0.29, 0.16 of alpha).
                            out.sprite(x - p.vx * back, y - p.vy * back, z - p.vz * back, size * (1 - k * 0.22f),
                                    c, alpha * (0.55f - k * 0.13f), 0);
                        }
                    }
                    case STORM -> out.sprite(x, y, z, p.size, color(kind, s, p.seed, p.seed, time), 1 - f, 1);
                    case MATRIX -> {} // streams render in drawRain
                    case INFERNO -> {
                        if (p.shape == 1) { // bright spark
                            out.sprite(x, y, z, p.size, 0xFFE9A0, 1 - f, 1);
                            // break leaves only this switch case; the sparks skip the flame
                            // drawing below.
                            break;
                        }
                        float flicker = 0.85f + 0.15f * (float) Math.sin(p.age * 30f + p.seed * 50f); // turbulence
                        // With the default colour (0) flames run a fixed ramp: pale yellow to
                        // orange over the first quarter of life, then orange to deep red.
                        int c = s.color() == 0
                                ? (f < 0.25f ? mix(0xFFF3B0, 0xFFB02E, f / 0.25f)
                                        : mix(0xFFB02E, 0xC7280C, (f - 0.25f) / 0.75f))
                                : color(kind, s, f, p.seed, time);
                        out.sprite(x, y, z, p.size * (1 - 0.65f * f), c, (float) Math.pow(1 - f, 1.4) * flicker,
                                0); // bright birth → lick → gone
                    }
                    case BLOOM -> {
                        float alpha = Math.min(1, Math.min(p.age * 2f, (p.life - p.age) * 1.5f));
                        if (p.shape == 0) { // pollen: twinkles on and off
                            // Negative sine halves are clamped to zero, so pollen is fully dark
                            // for about half of each blink cycle.
                            float blink = (float) Math.max(0, Math.sin(p.age * 3.4f + p.seed * 20f));
                            out.sprite(x, y, z, p.size, s.color() == 0 ? 0xE8FF8A : color(kind, s, 0.5f, p.seed, time),
                                    alpha * blink, 0);
                        } else // petal
                            out.sprite(x, y, z, p.size * 0.8f, color(kind, s, 1.0f, p.seed, time), alpha * 0.9f, 4);
                    }
                    case HEART -> {
                        float grow = Math.min(1, p.age * 3f); // pops in, fades out, rises
                        float alpha = Math.min(1, (p.life - p.age) * 1.6f);
                        out.sprite(x, y, z, p.size * grow, color(kind, s, p.seed, p.seed, time), alpha, HEART);
                    }
                    case AURORA -> out.sprite(x, y, z, p.size, color(kind, s, p.seed, p.seed, time),
                            (1 - f) * 0.9f, 1);
                    case HOLOGRAM -> {
                        float alpha = Math.min(1, Math.min(p.age * 4f, (p.life - p.age) * 1.8f))
                                * (0.55f + 0.45f * (float) Math.abs(Math.sin(p.age * 14f + p.seed * 30f)));
                        out.sprite(x, y, z, p.size, color(kind, s, p.seed, p.seed, time), alpha, p.shape);
                    }
                    case FESTIVE -> {
                        float alpha = Math.min(1, Math.min(p.age * 2f, (p.life - p.age) * 1.5f));
                        out.sprite(x, y, z, p.size, s.color() == 0 ? 0xEAF6FF : color(kind, s, 0.5f, p.seed, time),
                                alpha * 0.9f, 1);
                    }
                    default -> drawParticle(p, s, x, y, z, f, out);
                }
            }
        }
    }
}
