package net.bravovan.velo.client.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Physics tuning for a simulated cloak.
 *
 * <p>{@code stiffness}: how strongly the cloak snaps back to rest (0-1).
 * {@code gravityMultiplier}: scales gravity's pull on the simulated cloth (0-3).
 * {@code damping}: how quickly oscillation settles (0-1).
 * {@code windResponsiveness}: how much motion reaches the cloth (0-2).
 * {@code segments}: how many simulated cloak segments to use (2-16).
 */
@Environment(EnvType.CLIENT)
public record CapePhysicsPreset(
        float stiffness,
        float gravityMultiplier,
        float damping,
        float windResponsiveness,
        int segments
) {
    public CapePhysicsPreset {
        // Every value is clamped on construction, so a preset never holds an out-of-range number
        // whatever its caller passed.
        stiffness = Math.clamp(stiffness, 0.0f, 1.0f);
        gravityMultiplier = Math.clamp(gravityMultiplier, 0.0f, 3.0f);
        damping = Math.clamp(damping, 0.0f, 1.0f);
        windResponsiveness = Math.clamp(windResponsiveness, 0.0f, 2.0f);
        // Below two segments there is nothing to bend; 16 caps the per-frame cost.
        segments = Math.clamp(segments, 2, 16);
    }

    public static CapePhysicsPreset defaults() {
        // The defaults lie inside every clamp range, so they pass through unchanged.
        return new CapePhysicsPreset(0.6f, 1.0f, 0.9f, 0.5f, 6);
    }
}
