package net.bravovan.velo.client.render.gizmo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Fill and stroke colours for {@link GizmoDrawing} shapes.
 *
 * <p>Colours are packed ARGB ({@code 0xAARRGGBB}); a value of {@code 0}
 * means that part is not drawn. Style only covers how a shape is coloured — <em>where</em>
 * it is drawn (depth test) is controlled separately through
 * {@link GizmoDrawing.VisibilityConfigurable#ignoreOcclusion()}.</p>
 */
@Environment(EnvType.CLIENT)
public record DrawStyle(int stroke, float width, int fill) {

    /** Outlined shape with the given colour. */
    public static DrawStyle stroked(int color) {
        // Width 1.0 with fill 0, so only the outline is drawn.
        return filledAndStroked(color, 1.0f, 0x00000000);
    }

    /** Outlined shape with the given colour and stroke width. */
    public static DrawStyle stroked(int color, float width) {
        // Fill 0 leaves the interior undrawn; the width is stored as given.
        return filledAndStroked(color, width, 0x00000000);
    }

    /** Filled shape with the given colour. */
    public static DrawStyle filled(int color) {
        // Stroke 0 with width 0 means no outline is emitted, only the fill.
        return filledAndStroked(0x00000000, 0.0f, color);
    }

    /** Filled shape with an outline of a different colour. */
    public static DrawStyle filledAndStroked(int stroke, float width, int fill) {
        // Either colour may be 0 to skip that part; both 0 queues a shape that draws nothing.
        return new DrawStyle(stroke, width, fill);
    }
}
