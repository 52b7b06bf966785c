/*
 * Draws textures and GUI sprites on a class_332 context with a colour tint, plus two matrix-stack
 * helpers. The short overloads fill in defaults and call a full form that runs tint, then one
 * context draw, then untint. Shader colour and blend function are global render state, so untint
 * must follow the draw, or later drawing keeps the tint. The pipeline object matters only through
 * an identity check against RenderPipelines.CROSSHAIR.
 */
package net.bravovan.velo.client.compat;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * GUI drawing helpers over {@link class_332} that apply blending and a colour
 * tint chosen from the given pipeline handle.
 */
@Environment(EnvType.CLIENT)
public final class GuiCompat {
    private GuiCompat() {}

    /** Enables blending (inverting for the crosshair pipeline), then sets the ARGB tint as shader color. */
    private static void tint(Object pipeline, int argb) {
        RenderSystem.enableBlend();
        if (pipeline == RenderPipelines.CROSSHAIR) {
            // For the crosshair handle only, colour blends as one-minus-destination against
            // one-minus-source, while alpha keeps the source value.
            RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE_MINUS_DST_COLOR,
                    GlStateManager.class_4534.ONE_MINUS_SRC_COLOR,
                    GlStateManager.class_4535.ONE, GlStateManager.class_4534.ZERO);
        }
        // Each channel is unpacked from ARGB and scaled to 0..1. Alpha uses >>> so that an alpha
        // byte of 128 or more stays positive. Example: 0x80FF0000 gives red 1.0, green 0.0, blue
        // 0.0 and alpha 128/255 ≈ 0.502. The default color -1 gives 1, 1, 1, 1, which leaves the
        // texture unchanged.
        RenderSystem.setShaderColor((argb >> 16 & 255) / 255.0F, (argb >> 8 & 255) / 255.0F,
                (argb & 255) / 255.0F, (argb >>> 24) / 255.0F);
    }

    /**
     * Resets the shader colour to opaque white and, for the crosshair handle, restores the default
     * blend function set by tint.
     */
    private static void untint(Object pipeline) {
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        if (pipeline == RenderPipelines.CROSSHAIR) RenderSystem.defaultBlendFunc();
    }

    public static void rotate(class_4587 matrices, float radians) {
        matrices.method_22907(class_7833.field_40718.rotation(radians));
    }

    /** Multiplies a 2D (3x2) transform into the matrix stack's current pose. */
    public static void mul(class_4587 matrices, Matrix3x2f transform) {
        // The 3x2 affine transform is embedded column by column into a 4x4 with z left as
        // identity, and its translation m20, m21 lands in the last column. For example, a
        // translate by (5, 7) moves x by 5 and y by 7 and leaves z alone.
        matrices.method_23760().method_23761()
                .mul(new Matrix4f(transform.m00, transform.m01, 0.0F, 0.0F,
                        transform.m10, transform.m11, 0.0F, 0.0F,
                        0.0F, 0.0F, 1.0F, 0.0F,
                        transform.m20, transform.m21, 0.0F, 1.0F));
    }

    public static void drawTexture(class_332 context, Object pipeline, class_2960 id,
                                   int x, int y, float u, float v, int w, int h, int tw, int th) {
        // Passing w and h as the region size samples a region the same size as the drawn area, and
        // -1 means no tint.
        drawTexture(context, pipeline, id, x, y, u, v, w, h, w, h, tw, th, -1);
    }

    public static void drawTexture(class_332 context, Object pipeline, class_2960 id,
                                   int x, int y, float u, float v, int w, int h, int tw, int th, int color) {
        drawTexture(context, pipeline, id, x, y, u, v, w, h, w, h, tw, th, color);
    }

    public static void drawTexture(class_332 context, Object pipeline, class_2960 id,
                                   int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th) {
        drawTexture(context, pipeline, id, x, y, u, v, w, h, rw, rh, tw, th, -1);
    }

    public static void drawTexture(class_332 context, Object pipeline, class_2960 id,
                                   int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th, int color) {
        tint(pipeline, color);
        // The arguments are reordered for method_25293: the size w, h comes before u, v, unlike
        // this method's own parameter order.
        context.method_25293(id, x, y, w, h, u, v, rw, rh, tw, th);
        untint(pipeline);
    }

    public static void drawGuiTexture(class_332 context, Object pipeline, class_2960 sprite, int x, int y, int w, int h) {
        drawGuiTexture(context, pipeline, sprite, x, y, w, h, -1);
    }

    public static void drawGuiTexture(class_332 context, Object pipeline, class_2960 sprite, int x, int y, int w, int h, int color) {
        tint(pipeline, color);
        context.method_52706(sprite, x, y, w, h);
        untint(pipeline);
    }

    public static void drawGuiTexture(class_332 context, Object pipeline, class_2960 sprite,
                                      int tw, int th, int u, int v, int x, int y, int w, int h) {
        drawGuiTexture(context, pipeline, sprite, tw, th, u, v, x, y, w, h, -1);
    }

    public static void drawGuiTexture(class_332 context, Object pipeline, class_2960 sprite,
                                      int tw, int th, int u, int v, int x, int y, int w, int h, int color) {
        tint(pipeline, color);
        context.method_52708(sprite, tw, th, u, v, x, y, w, h);
        untint(pipeline);
    }
}
