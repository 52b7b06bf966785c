/*
 * Marks Sodium-rendered fluid quads for the shader by writing a per-fluid code into each vertex's
 * colour alpha. The render hook picks the code at its start, the wrapped getFlow call may refine a
 * water code into a flow direction, and the writeQuad hook stamps the current code onto the
 * renderer's vertices. The two unique fields carry this state between hooks on the same renderer
 * instance, so the head of render must run before the other hooks read them.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.bravovan.velo.client.modules.rendering.VeloShadersModule;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = DefaultFluidRenderer.class, remap = false)
public abstract class VeloFluidSodiumMixin {

    @Shadow @Final private ChunkVertexEncoder.Vertex[] vertices;

    @Unique private int velo$code;
    @Unique private boolean velo$water;

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void velo$fluidType(CallbackInfo ci, @Local(argsOnly = true) FluidState fluidState) {
        velo$water = fluidState.is(FluidTags.WATER);
        // A code of 0 means no marking: shaders are off, the fluid is neither water nor lava, or
        // it is lava with shader lava disabled.
        velo$code = !VeloShadersModule.active()
                ? 0
                : velo$water ? 5
                : (fluidState.is(FluidTags.LAVA) && VeloShadersModule.shaderLava() ? 6 : 0);
    }

    @WrapOperation(method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;getFlow(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    private Vec3 velo$flow(FluidState state, BlockGetter level, BlockPos pos, Operation<Vec3> original) {
        Vec3 flow = original.call(state, level, pos);
        // Flow direction quantised to 16 buckets → codes 16..31 (water only).
        if (velo$water && velo$code != 0 && (flow.x != 0.0D || flow.z != 0.0D)) {
            // The angle becomes a fraction of a full turn times 16 and is rounded, and floorMod
            // folds negative values: flow (x 0, z -1) gives -4, so bucket 12 and code 28, while
            // flow (x 0, z 1) gives 4 and code 20.
            int bucket = Math.floorMod(Math.round((float) (Math.atan2(flow.z, flow.x) / (2.0D * Math.PI) * 16.0D)), 16);
            velo$code = 16 + bucket;
        }
        return flow;
    }

    @Inject(method = "writeQuad",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;getSprite()Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;"),
            require = 0)
    private void velo$markFluid(CallbackInfo ci) {
        if (velo$code == 0) {
            return;
        }
        for (ChunkVertexEncoder.Vertex v : vertices) {
            // Keeps the RGB bits and sets alpha to 255 minus the code, so plain water becomes 250
            // and flow codes 16..31 become 239..224.
            v.color = (v.color & 0x00FFFFFF) | ((255 - velo$code) << 24);
        }
    }
}
