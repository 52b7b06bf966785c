/*
 * Hooks the tail of the client packet handler's title and subtitle handlers and passes each
 * packet's text, as a plain string, to the same AutoClips.onTitle entry point.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_634;
import net.bravovan.velo.client.clips.AutoClips;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Win title driver: forwards title and subtitle text to AutoClips. */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class AutoClipTitleMixin {

    @Inject(method = "method_34083", at = @At("TAIL"))
    private void velo$winTitle(class_5904 packet, CallbackInfo ci) {
        // A packet without text is forwarded as null rather than skipped, so onTitle has to accept
        // null.
        AutoClips.onTitle(packet.comp_2281() == null ? null : packet.comp_2281().getString());
    }

    @Inject(method = "method_34082", at = @At("TAIL"))
    private void velo$winSubtitle(class_5903 packet, CallbackInfo ci) {
        AutoClips.onTitle(packet.comp_2280() == null ? null : packet.comp_2280().getString());
    }
}
