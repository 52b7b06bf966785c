/*
 * Non-instantiable holder for a nested record pairing a text colour with a scale, created at scale
 * 1.0 or copied with a new scale.
 */
package net.bravovan.velo.client.render.gizmo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Style holder for {@link GizmoDrawing#text}: colour and scale. */
@Environment(EnvType.CLIENT)
public final class TextGizmo {
    private TextGizmo() {}

    @Environment(EnvType.CLIENT)
    public record Style(int color, float scale) {
        public static Style centered(int color) { return new Style(color, 1.0f); }
        /**
         * Returns a new Style with this colour, since record fields cannot be reassigned.
         */
        public Style scaled(float scale) { return new Style(color, scale); }
    }
}
