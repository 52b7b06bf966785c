/*
 * Records the round-trip time of ping answers the client receives, passing the value from the
 * packet's comp_2201 to OwnPing.answered.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.util.OwnPing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stamps the round trip when the server answers a ping. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_634.class)
public abstract class OwnPingMixin {

    /**
     * Runs at HEAD of class_634.method_12666, before the packet's own handling; require = 0 skips
     * the hook if it cannot be applied.
     */
    @Inject(method = "method_12666", at = @At("HEAD"), require = 0)
    private void velo$ownPing(net.minecraft.class_2923 packet, CallbackInfo ci) {
        // Only forwards the value when method_18854 on the client returns true.
        if (net.minecraft.class_310.method_1551().method_18854()) {
            OwnPing.answered(packet.comp_2201());
        }
    }
}
