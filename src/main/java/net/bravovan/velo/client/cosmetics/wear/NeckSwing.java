/*
 * Gives neck-hugging wear a springy swing for each entity. Each frame, update is called with an
 * entity id, its position and its body yaw. It keeps a State per id in one shared map and smooths
 * the entity's forward, sideways and vertical speed and its yaw rate from the change since the
 * last call. The clamped accelerations of those speeds drive two damped springs, and the method
 * returns the springs plus a stride bob. It is synchronized because every entity shares the map,
 * and stale entries are pruned only when a new id arrives.
 */
package net.bravovan.velo.client.cosmetics.wear;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class NeckSwing {
    private NeckSwing() {}

    /**
     * Both springs use these constants with unit mass: natural frequency sqrt(70) ≈ 8.4 rad/s and
     * damping ratio 7 / (2 × 8.37) ≈ 0.42, so the wear overshoots a little before it settles.
     */
    private static final float STIFFNESS = 70f;
    private static final float DAMPING   = 7f;
    private static final float MAX_OUT   = 0.3f;
    private static final float MAX_SIDE  = 0.2f;

    @Environment(EnvType.CLIENT)
    private static final class State {
        double x, y, z;
        float yaw;
        float vFwd, vSide, vUp, yawRate;
        float out, outVel;
        float side, sideVel;
        float stride;
        long nanos;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    /** Returns {@code [outward, sideways]} swing for neck-hugging wear this frame: a damped
     *  spring (clamped to {@link #MAX_OUT} / {@link #MAX_SIDE}) plus a small stride bob. */
    public static synchronized float[] update(int id, double x, double y, double z, float bodyYawDegrees) {
        long now = System.nanoTime();
        State state = STATES.get(id);
        if (state == null) {
            // Pruning runs only when a new id is added while more than 64 entries exist, and it
            // drops entries not updated for over five seconds.
            if (STATES.size() > 64) STATES.values().removeIf(old -> now - old.nanos > 5_000_000_000L);
            state = new State();
            state.x = x; state.y = y; state.z = z; state.yaw = bodyYawDegrees; state.nanos = now;
            STATES.put(id, state);
        }
        float dt = (now - state.nanos) / 1_000_000_000f;
        // A new State has dt 0 and skips this block. Calls less than 2 ms apart leave nanos
        // untouched, so dt builds up until a real step is taken and the velocity divisions never
        // use a tiny dt.
        if (dt > 0.002f) {
            // After a gap over 250 ms the motion is not read as a huge acceleration: every
            // velocity and spring value resets to rest.
            if (dt > 0.25f) {
                state.vFwd = state.vSide = state.vUp = state.yawRate = 0f;
                state.out = state.outVel = state.side = state.sideVel = 0f;
            } else {
                float yaw = (float) Math.toRadians(bodyYawDegrees);
                float fwdX = (float) -Math.sin(yaw), fwdZ = (float) Math.cos(yaw);
                float velX = (float) (x - state.x) / dt;
                float velZ = (float) (z - state.z) / dt;
                float velY = (float) (y - state.y) / dt;
                float dyaw = bodyYawDegrees - state.yaw;
                // Wraps the yaw change into about ±180°, for example 350 becomes 350 − 360 = −10.
                dyaw -= 360f * Math.round(dyaw / 360f);
                // Smooths velocities toward the measured ones over roughly 80 ms. At 60 fps, dt ≈
                // 0.0167 gives blend ≈ 0.21.
                float blend = Math.min(1f, dt / 0.08f);
                float fwd = state.vFwd + (velX * fwdX + velZ * fwdZ - state.vFwd) * blend;
                // Sideways speed projects onto the vector (fwdZ, −fwdX), which is perpendicular to
                // facing.
                float side = state.vSide + (velX * fwdZ - velZ * fwdX - state.vSide) * blend;
                float up = state.vUp + (velY - state.vUp) * blend;
                float rate = state.yawRate + ((float) Math.toRadians(dyaw) / dt - state.yawRate) * blend;
                float aFwd = clamp((fwd - state.vFwd) / dt, 40f);
                float aSide = clamp((side - state.vSide) / dt, 40f);
                float aUp = clamp((up - state.vUp) / dt, 120f);
                float aYaw = clamp((rate - state.yawRate) / dt, 80f);
                state.vFwd = fwd;
                state.stride += (float) Math.hypot(fwd, side) * dt * 2.2f;
                state.vSide = side; state.vUp = up; state.yawRate = rate;
                float targetOut = -aFwd * 0.9f + Math.abs(aUp) * 0.02f;
                float targetSide = aSide * 0.7f - aYaw * 0.18f;
                // Semi-implicit Euler: velocity is updated first, and position then moves by the
                // new velocity.
                state.outVel += (-STIFFNESS * state.out - DAMPING * state.outVel + targetOut) * dt;
                state.out += state.outVel * dt;
                state.sideVel += (-STIFFNESS * state.side - DAMPING * state.sideVel + targetSide) * dt;
                state.side += state.sideVel * dt;
                // The outward swing never goes below zero, and inward velocity is discarded there,
                // so the wear only swings away from the neck.
                if (state.out < 0f) { state.out = 0f; state.outVel = Math.max(0f, state.outVel); }
                state.out = Math.min(MAX_OUT, state.out);
                state.side = Math.max(-MAX_SIDE, Math.min(MAX_SIDE, state.side));
            }
            state.x = x; state.y = y; state.z = z; state.yaw = bodyYawDegrees; state.nanos = now;
        }

        // Stride throb layered over the spring.
        float walk = Math.min(1f, (float) Math.hypot(state.vFwd, state.vSide) / 4.3f);
        float step = (float) Math.sin(state.stride * Math.PI);
        return new float[] {
                state.out + Math.abs(step) * walk * 0.035f,
                state.side + step * walk * 0.05f,
        };
    }

    private static float clamp(float v, float limit) { return Math.max(-limit, Math.min(limit, v)); }
}
