/*
 * Hands a line between two world points to GizmoDrawing, wrapping each end's coordinates in a
 * class_243; colour and width pass through unchanged.
 */
package net.bravovan.velo.client.modules.servertools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.bravovan.velo.client.render.gizmo.GizmoDrawing;

/** World-space lines for radius overlays, queued for this frame's gizmo pass. */
@Environment(EnvType.CLIENT)
public final class RadiusShapes {
    private RadiusShapes() {}

    public static void line(double x1, double y1, double z1, double x2, double y2, double z2, int color, float width) {
        GizmoDrawing.line(new class_243(x1, y1, z1), new class_243(x2, y2, z2), color, width);
    }
}
