/*
 * Runs at the head of Sodium's RenderSectionManager.scheduleRebuild and asks AntiFarmLagModule to
 * decide for each section. A decision of 2 drops the rebuild, 1 drops it and re-issues it as a
 * non-important rebuild through velo$flush, and anything else lets it through. velo$flush is also
 * handed to the module as its flusher callback, and it raises the module's static flushing flag
 * around each re-entrant call.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Coalesce Sodium's chunk dirtying. Every dirtied section funnels through
 * RenderSectionManager.scheduleRebuild; best-effort (pseudo + require=0).
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class AntiFarmLagSodiumMixin {

    @Shadow(remap = false)
    public abstract void scheduleRebuild(int x, int y, int z, boolean important);

    @Inject(method = "scheduleRebuild(IIIZ)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void velo$coalesce(int x, int y, int z, boolean important, CallbackInfo ci) {
        // Set again on every call, so the module's flusher is bound to the manager that most
        // recently scheduled a rebuild.
        AntiFarmLagModule.setFlusher(this::velo$flush);
        switch (AntiFarmLagModule.sectionDecision(x, y, z, important)) {
            case 2 -> ci.cancel();
            case 1 -> {
                ci.cancel();
                velo$flush(x, y, z);
            }
            default -> { }
        }
    }

    @Unique
    private void velo$flush(int x, int y, int z) {
        boolean was = AntiFarmLagModule.flushing;
        AntiFarmLagModule.flushing = true;
        try {
            // Calls the shadowed method itself, so this injector runs again for the same section
            // while flushing is true.
            scheduleRebuild(x, y, z, false);
        } finally {
            // Restores the earlier value instead of false, so a nested flush leaves an outer
            // flush's flag intact.
            AntiFarmLagModule.flushing = was;
        }
    }
}
