package net.bravovan.velo.client.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/** Client-side target selection for {@link GazeCapes}. */
@Environment(EnvType.CLIENT)
final class GazeTargets {
    private GazeTargets() {
    }

    /** Gaze in the cape's coordinates, body-relative: +gy up, gx sideways, both clamped to ±1.
        Null when the offset lies outside the cone behind the wearer, or almost straight above or
        below. */
    private static float[] gaze(double dx, double dy, double dz, float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        // "fwd" is the direction the cape faces, i.e. behind the wearer.
        double fwdX = Math.sin(yaw), fwdZ = -Math.cos(yaw);
        double leftX = Math.cos(yaw), leftZ = Math.sin(yaw);
        // Dot product with the facing vector; for yaw 0, fwd is (0,-1), so an offset of dz=-5
        // gives front=5.
        double front = (dx * fwdX + dz * fwdZ); // positive when behind the wearer
        double lateral = dx * leftX + dz * leftZ;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Requires front above a quarter of the horizontal distance, a cone of about ±75.5° around
        // the cape's facing.
        if (front <= horiz * 0.25 || horiz < 0.30) { // outside the cape's cone / nearly straight above or below
            return null;
        }
        float gx = (float) (Math.atan2(lateral, front) / (Math.PI / 3.0)); // ±60° span
        float gy = (float) (Math.atan2(dy, horiz) / (Math.PI / 4.0));      // ±45°
        return new float[]{Math.max(-1, Math.min(1, gx)), Math.max(-1, Math.min(1, gy))};
    }

    /** Gaze toward the nearest visible, non-spectator player within {@code range} that lies in the
        cape's cone. Null = nothing to look at. */
    static float[] find(int entityId, double range) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return null;
        }
        class_1297 entity = client.field_1687.method_8469(entityId);
        if (!(entity instanceof class_1657 wearer)) {
            return null;
        }
        double cx = wearer.method_23317();
        // Gaze origin sits 1.1 blocks above the wearer's feet, and targets are measured at their
        // eye height.
        double cy = wearer.method_23318() + 1.1;
        double cz = wearer.method_23321();
        float[] best = null;
        // Starts at range squared, so only players strictly inside range count and the closest one
        // found in the cone wins.
        double bestDist = range * range;
        for (class_1657 p : client.field_1687.method_18456()) {
            if (p != wearer && !p.method_7325() && !p.method_5767()) {
                double dx = p.method_23317() - cx;
                double dy = p.method_23320() - cy;
                double dz = p.method_23321() - cz;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Distance is checked before the cone test, so a nearer player outside the cone
                // doesn't hide a farther one inside it.
                if (d2 < bestDist) {
                    float[] g = gaze(dx, dy, dz, wearer.method_73188());
                    if (g != null) {
                        best = g;
                        bestDist = d2;
                    }
                }
            }
        }
        return best;
    }

    /** An entity's position, or null when it isn't loaded. */
    static double[] position(int entityId) {
        class_310 client = class_310.method_1551();
        class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(entityId);
        return entity == null ? null : new double[]{entity.method_23317(), entity.method_23318(), entity.method_23321()};
    }
}
