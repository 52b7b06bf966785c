package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Caches an entity's last visibility result together with the camera and entity
 * position it was computed for.
 */
@Environment(EnvType.CLIENT)
public interface EntityVisCache {
    /** Past this a stored result is recomputed. */
    long MAX_AGE_NANOS = 5_000_000L;

    /**
     * Callers compare this against MAX_AGE_NANOS before trusting velo$visResult.
     */
    long velo$visTime();

    /**
     * A stored result is reused only when the camera, view angles, FOV and entity position all
     * match the values it was computed for.
     */
    boolean velo$visMatches(double camX, double camY, double camZ, float yaw, float pitch, float fov,
        double px, double py, double pz);

    boolean velo$visResult();

    void velo$visStore(long time, double camX, double camY, double camZ, float yaw, float pitch, float fov,
        double px, double py, double pz, boolean visible);
}
