/*
 * Exposes the private model fields of BlockModelRenderState as getter and setter pairs, so the
 * block model memo can snapshot a resolved state and later write that snapshot back into a cleared
 * state.
 */
package net.bravovan.velo.client.mixin;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Each accessor string must match a field name in BlockModelRenderState; tint layers and light
 * coords are reached directly, so they need none here.
 */
@Mixin(BlockModelRenderState.class)
public interface TurboBlockModelStateAccessor {
    @Accessor("modelParts") List<BlockStateModelPart> velo$modelParts();
    /**
     * Stores the given list reference itself, which is why the memo passes a fresh copy.
     */
    @Accessor("modelParts") void velo$setModelParts(List<BlockStateModelPart> parts);
    @Accessor("transformation") Matrix4fc velo$transformation();
    @Accessor("transformation") void velo$setTransformation(Matrix4fc transformation);
    @Accessor("renderType") RenderType velo$renderType();
    @Accessor("renderType") void velo$setRenderType(RenderType renderType);
    @Accessor("specialRenderer") SpecialModelRenderer<?> velo$specialRenderer();
    @Accessor("specialRenderer") void velo$setSpecialRenderer(SpecialModelRenderer<?> renderer);
    @Accessor("specialRendererTransformation") Matrix4fc velo$specialTransformation();
    @Accessor("specialRendererTransformation") void velo$setSpecialTransformation(Matrix4fc transformation);
}
