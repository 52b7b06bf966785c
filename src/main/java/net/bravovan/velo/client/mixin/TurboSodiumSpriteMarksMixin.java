/*
 * Limits how often Sodium's tickVisibleRenders runs while turbo mode is on. The call is cancelled
 * at its head when less than the interval has passed since the last call that was allowed, and it
 * can be disabled with the velo.spriteMarkThrottle property.
 */
package net.bravovan.velo.client.mixin;

import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class TurboSodiumSpriteMarksMixin {
    @Unique
    private static final boolean ON = !"false".equals(System.getProperty("velo.spriteMarkThrottle"));
    @Unique
    private static final long INTERVAL_NANOS = 25_000_000L;

    @Unique
    private long velo$lastMarks;

    @Inject(method = "tickVisibleRenders", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$throttleMarks(CallbackInfo ci) {
        if (!ON || !PerformanceBoostModule.turbo) return;
        long now = System.nanoTime();
        if (now - velo$lastMarks < INTERVAL_NANOS) {
            ci.cancel();
            return;
        }
        // The time is recorded only when a call proceeds, so cancelled calls do not push the next
        // allowed run further back.
        velo$lastMarks = now;
    }
}
