// Stand-in for the host game's net.minecraft.class_11244 (SimpleGuiElementRenderState): what a queued GUI element
// hands the renderer.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public interface class_11244 {
    /** setupVertices(VertexConsumer) */
    void method_70917(class_4588 vertexConsumer);
    /** pipeline() */
    RenderPipeline comp_4055();
    /** textureSetup() */
    class_11231 comp_4056();
    /** scissorArea() */
    class_8030 comp_4069();
    /** bounds() */
    class_8030 comp_4274();
}
