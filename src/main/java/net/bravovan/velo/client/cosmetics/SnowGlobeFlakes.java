/*
 * Simulates a fixed set of snowflakes inside a circle for a snow-globe effect. Each flake sits at
 * its own rest height until shake kicks it into flight. step then moves flying flakes along a
 * decaying swirl plus a size-dependent fall, keeps them inside the circle, and settles them back
 * at rest. Callers read the package-visible x, y, size and alpha arrays: resting flakes fade out,
 * flying ones fade in, and active reports whether any flake still shows.
 */
package net.bravovan.velo.client.cosmetics;

import java.util.Random;

final class SnowGlobeFlakes {
    static final int COUNT = 190;
    static final float CX = 0;
    static final float CY = 1.45f;
    static final float RADIUS = 4.4f;

    final float[] x = new float[COUNT];
    final float[] y = new float[COUNT];
    final float[] size = new float[COUNT];
    final float[] alpha = new float[COUNT];
    private final float[] rest = new float[COUNT];
    private final float[] vx = new float[COUNT];
    private final float[] vy = new float[COUNT];
    private final float[] phase = new float[COUNT];
    private final float[] age = new float[COUNT];
    private final boolean[] flying = new boolean[COUNT];
    private final Random random;
    private float swirl;
    private float time;
    private int visible;

    SnowGlobeFlakes(long seed) {
        random = new Random(seed);
        for (int i = 0; i < COUNT; i++) {
            // Rest heights lie between CY - 3.5 and CY - 2.15, in the lower part of the circle of
            // radius 4.4.
            rest[i] = CY - 2.15f - random.nextFloat() * 1.35f;
            // The flake starts within 90% of the circle's half-chord at its rest height; the 0.2
            // floor keeps the square root real. For example, rest = CY - 3 gives sqrt(19.36 - 9) ≈
            // 3.22, so half ≈ 2.9.
            float half = (float) Math.sqrt(Math.max(0.2f, RADIUS * RADIUS - (rest[i] - CY) * (rest[i] - CY))) * 0.9f;
            x[i] = CX + (random.nextFloat() * 2 - 1) * half;
            y[i] = rest[i];
            // The product of two uniform values skews sizes toward the small end of 0.055..0.185.
            size[i] = 0.055f + random.nextFloat() * random.nextFloat() * 0.13f;
            phase[i] = random.nextFloat() * 6.283f;
        }
    }

    boolean active() {
        return visible > 0;
    }

    void shake(float strength) {
        // The swirl is pushed in a random direction, ±2.2 at strength 1, and clamped to ±2.8 so
        // repeated shakes cannot spin it up without bound.
        swirl += (random.nextBoolean() ? 1 : -1) * strength * 2.2f;
        swirl = Math.max(-2.8f, Math.min(2.8f, swirl));
        for (int i = 0; i < COUNT; i++) {
            // Each flake is kicked with probability 0.25 + 0.75 * strength, so strength 1 kicks
            // every flake.
            if (random.nextFloat() > 0.25f + 0.75f * strength) continue;
            // Only resting flakes restart their age; flakes already in flight just gain extra
            // velocity.
            if (!flying[i]) {
                age[i] = 0;
                y[i] = rest[i];
                flying[i] = true;
            }
            vx[i] += (random.nextFloat() - 0.5f) * 8 * strength;
            vy[i] = Math.min(11, vy[i] + (2.5f + random.nextFloat() * 8) * strength);
        }
        // This makes active() true right away, before the next step recounts visible flakes.
        visible = 1;
    }

    void step(float dt) {
        time += dt;
        // Exponential decay keeps the swirl fade and the velocity blend independent of frame rate;
        // follow is the fraction of the gap to the target velocity closed in dt.
        swirl *= (float) Math.exp(-dt * 0.65f);
        float follow = 1 - (float) Math.exp(-dt * 1.8f);
        // visible is recounted from scratch on each step, counting flying flakes plus resting
        // flakes that have not yet faded out.
        visible = 0;
        for (int i = 0; i < COUNT; i++) {
            if (!flying[i]) {
                alpha[i] = Math.max(0, alpha[i] - dt * 1.1f);
                if (alpha[i] > 0) {
                    visible++;
                }
                continue;
            }
            visible++;
            age[i] += dt;
            alpha[i] = Math.min(1, alpha[i] + dt * 7);
            float dx = x[i] - CX;
            float dy = y[i] - CY;
            // Larger flakes fall faster: size 0.1 gives a target fall speed of 0.95.
            float fall = 0.55f + size[i] * 4;
            // The target velocity is the offset from the centre rotated a quarter turn and scaled
            // by the swirl, which makes a circular current, plus a per-flake sine wobble in x.
            float tx = -dy * swirl * 0.42f + (float) Math.sin(time * 1.7f + phase[i]) * 0.4f;
            float ty = dx * swirl * 0.42f - fall;
            vx[i] += (tx - vx[i]) * follow;
            vy[i] += (ty - vy[i]) * follow;
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            dx = x[i] - CX;
            dy = y[i] - CY;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            float limit = RADIUS * 0.93f;
            // Past 93% of the radius the flake is put back on that boundary. The outward velocity
            // component is removed, and 0.35 of it is added back inward as a damped bounce.
            if (d > limit) {
                float nx = dx / d;
                float ny = dy / d;
                x[i] = CX + nx * limit;
                y[i] = CY + ny * limit;
                float out = vx[i] * nx + vy[i] * ny;
                if (out > 0) {
                    vx[i] -= 1.35f * out * nx;
                    vy[i] -= 1.35f * out * ny;
                }
            }
            // A freshly kicked flake starts at its rest height, so the 0.5 s minimum age stops it
            // from landing on its first step. Landing also needs a downward velocity.
            if (y[i] <= rest[i] && vy[i] < 0 && age[i] > 0.5f) {
                flying[i] = false;
                y[i] = rest[i];
                vx[i] = 0;
                vy[i] = 0;
            }
        }
    }
}
