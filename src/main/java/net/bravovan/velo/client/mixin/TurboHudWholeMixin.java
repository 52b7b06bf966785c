/*
 * Wraps class_329.method_1753. When HudFrameCache.wholeHud() is on, the method first offers
 * HudFrameCache.replay the current graphics width and height. If replay fails, it runs the vanilla
 * render between beginRecord and endRecord, which bracket that one call.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;
import net.bravovan.velo.client.hud.HudFrameCache;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Whole-HUD cache: when enabled, replays a recorded HUD frame if one fits, otherwise records
 * the vanilla HUD render.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class TurboHudWholeMixin {

    @WrapMethod(method = "method_1753")
    private void velo$wholeHud(class_332 graphics, class_9779 tickCounter,
                               Operation<Void> original) {
        if (!HudFrameCache.wholeHud()) {
            original.call(graphics, tickCounter);
            return;
        }
        int width = graphics.method_51421();
        int height = graphics.method_51443();
        // A true result skips the vanilla render entirely for this frame, including any use of the
        // tick counter.
        if (HudFrameCache.replay(graphics, width, height)) {
            return;
        }
        HudFrameCache.beginRecord(graphics, width, height);
        boolean drawn = false;
        try {
            original.call(graphics, tickCounter);
            drawn = true;
        } finally {
            // Runs even when the original throws; drawn then stays false, and the exception still
            // propagates after endRecord.
            HudFrameCache.endRecord(graphics, drawn);
        }
    }
}
