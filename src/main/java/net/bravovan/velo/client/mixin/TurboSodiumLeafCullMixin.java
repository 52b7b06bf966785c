/*
 * Extends Sodium's face culling for leaves. After the normal check decides to draw a side of a
 * leaf block, the side is hidden if the next leafCullDepth blocks in that direction are all
 * leaves. A depth of zero or less leaves the decision unchanged.
 */
package net.bravovan.velo.client.mixin;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext", remap = false)
public abstract class TurboSodiumLeafCullMixin {
    @Shadow protected BlockState state;
    @Shadow protected BlockPos pos;
    @Shadow protected BlockAndTintGetter level;

    @Unique
    private final BlockPos.MutableBlockPos velo$scratch = new BlockPos.MutableBlockPos();

    @Inject(method = "shouldDrawSide", at = @At("RETURN"), cancellable = true, require = 0)
    private void velo$leafDepth(Direction facing, CallbackInfoReturnable<Boolean> cir) {
        int depth = PerformanceBoostModule.leafCullDepth;
        if (depth <= 0 || !cir.getReturnValueZ() || !state.is(BlockTags.LEAVES)) return;
        // With depth 2, an UP face at y 64 checks y 65 and y 66. Any non-leaf block there keeps
        // the face drawn.
        for (int k = 1; k <= depth; k++) {
            velo$scratch.set(
                    pos.getX() + facing.getStepX() * k,
                    pos.getY() + facing.getStepY() * k,
                    pos.getZ() + facing.getStepZ() * k);
            if (!level.getBlockState(velo$scratch).is(BlockTags.LEAVES)) return;
        }
        cir.setReturnValue(false);
    }
}
