// Stand-in for the host game's net.minecraft.class_11241 (a textured-quad GUI element): the values it was built with.
package net.minecraft;

/**
 * Keeps each value it is built with in a public final field, and neither checks nor derives any of
 * them.
 */
public class class_11241 {
    public final com.mojang.blaze3d.pipeline.RenderPipeline pipeline;
    public final class_11231 textureSetup;
    public final org.joml.Matrix3x2f pose;
    public final int x0, y0, x1, y1, color;
    public final float u0, u1, v0, v1;
    public final class_8030 scissorArea;

    public class_11241(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_11231 textureSetup, org.joml.Matrix3x2f pose,
            int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int color, class_8030 scissorArea) {
        this.pipeline = pipeline;
        this.textureSetup = textureSetup;
        this.pose = pose;
        this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
        this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
        this.color = color;
        this.scissorArea = scissorArea;
    }
}
