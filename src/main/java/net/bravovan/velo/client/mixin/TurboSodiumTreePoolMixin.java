/*
 * Swaps the 4096-long array that Sodium's Tree constructor allocates for one from SodiumTreePool.
 * When pooling is on, the constant is changed to 0 so the constructor builds an empty array. At
 * the constructor's return, that empty array marks the tree as needing a pooled array, which is
 * put in its place.
 */
package net.bravovan.velo.client.mixin;

import net.bravovan.velo.client.modules.performance.SodiumTreePool;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.tree.Tree", remap = false)
public abstract class TurboSodiumTreePoolMixin {
    @Shadow @Final @Mutable protected long[] tree;

    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 4096), require = 0)
    private int velo$skipArray(int size) {
        // When pooling is off, the size is left at 4096, so the constructor allocates normally and
        // the return hook leaves the array alone.
        return size == 4096 && SodiumTreePool.pooling() ? 0 : size;
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void velo$pooledArray(int offsetX, int offsetY, int offsetZ, CallbackInfo ci) {
        if (tree.length == 0) {
            // The pool is told whether the runtime class name ends in "$FlatTree", so it can give
            // that subclass a matching array.
            tree = SodiumTreePool.take(getClass().getName().endsWith("$FlatTree"));
        }
    }
}
