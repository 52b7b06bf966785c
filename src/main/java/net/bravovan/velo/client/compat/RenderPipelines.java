package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Render-pipeline handles passed to the GUI drawing helpers. They are plain
 * marker objects, compared by identity, so they are typed as {@code Object}.
 */
@Environment(EnvType.CLIENT)
public final class RenderPipelines {
    public static final Object GUI_TEXTURED;
    public static final Object GUI_TEXTURED_PREMULTIPLIED_ALPHA;
    public static final Object GUI;
    public static final Object CROSSHAIR;
    public static final Object TRACY_BLIT;

    static {
        // Only identity matters: helpers compare with ==, so callers must pass these constants,
        // not equal strings.
        GUI_TEXTURED = "gui_textured";
        GUI_TEXTURED_PREMULTIPLIED_ALPHA = "gui_textured_premultiplied";
        GUI = "gui";
        CROSSHAIR = "crosshair";
        TRACY_BLIT = "tracy_blit";
    }

    private RenderPipelines() {}
}
