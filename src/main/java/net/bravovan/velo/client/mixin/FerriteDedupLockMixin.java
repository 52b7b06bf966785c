package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Serialises ferritecore's block state cache deduplication on a shared
 * lock, so parallel block state building never runs it from two threads
 * at once. The lock covers only the two deduplication steps. No-op when
 * ferritecore is absent.
 */
@Pseudo
@Mixin(targets = "malte0811.ferritecore.impl.BlockStateCacheImpl", remap = false)
public abstract class FerriteDedupLockMixin {
    /**
     * Pre and Post share one lock, so neither runs on two threads at once, nor do they overlap
     * across threads.
     */
    @WrapMethod(method = "deduplicateCachePre", remap = false, require = 0)
    private static void velo$lockPre(net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase state,
                                     Operation<Void> original) {
        // The lock is held per call, not from Pre to Post, so other threads may run in between.
        synchronized (net.bravovan.velo.client.modules.performance.ParallelBlockStates.FERRITE_LOCK) {
            original.call(state);
        }
    }

    @WrapMethod(method = "deduplicateCachePost", remap = false, require = 0)
    private static void velo$lockPost(net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase state,
                                      Operation<Void> original) {
        synchronized (net.bravovan.velo.client.modules.performance.ParallelBlockStates.FERRITE_LOCK) {
            original.call(state);
        }
    }
}
