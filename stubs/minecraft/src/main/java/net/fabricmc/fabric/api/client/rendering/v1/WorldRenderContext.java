// Stand-in for Fabric API's older WorldRenderContext (rendering.v1 package), as the old shims name it.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

public interface WorldRenderContext {
    class_4587 matrixStack();

    class_4597 consumers();
}
