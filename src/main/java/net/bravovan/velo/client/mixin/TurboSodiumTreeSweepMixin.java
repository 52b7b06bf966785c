/*
 * After prepareRenderTrees finishes, calls SodiumTreePool.sweep with the manager, every tree in
 * cullResults and the current renderTree, but only when the pool's ON flag is set.
 */
package net.bravovan.velo.client.mixin;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.CullType;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree;
import net.bravovan.velo.client.modules.performance.SodiumTreePool;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class TurboSodiumTreeSweepMixin {
    @Shadow @Final private Map<CullType, SectionTree> cullResults;
    @Shadow private SectionTree renderTree;

    @Inject(method = "prepareRenderTrees", at = @At("TAIL"), require = 0)
    private void velo$sweepTrees(CallbackInfo ci) {
        // A TAIL injection runs before the method returns, so sweep sees cullResults and
        // renderTree as this method left them.
        if (SodiumTreePool.ON) SodiumTreePool.sweep(this, cullResults.values(), renderTree);
    }
}
