package net.bravovan.velo.client.mixin;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Rate-limits Sodium's per-frame cloned section cache cleanup via a targeted {@code @Redirect}
 * on the {@code cleanup()} call.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class TurboSodiumCacheCleanupMixin {

    /**
     * Starts at 0, so the first call always sweeps.
     */
    @Unique private long velo$lastCleanup;

    @Redirect(method = "cleanupAndFlip",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/world/cloned/ClonedChunkSectionCache;cleanup()V"),
            require = 0)
    private void velo$cleanupRarely(ClonedChunkSectionCache cache) {
        long now = System.nanoTime();
        // ≥250 ms between sweeps, or every call outside turbo.
        if (now - velo$lastCleanup >= 250_000_000L || !PerformanceBoostModule.turbo) {
            velo$lastCleanup = now;
            cache.cleanup();
        }
    }
}
