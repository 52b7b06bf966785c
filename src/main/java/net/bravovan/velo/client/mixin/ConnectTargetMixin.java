/*
 * Records where each connection attempt is headed, storing it in LastConnectTarget at the start of
 * the static connect method, before any connecting work runs.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Remembers the server entry and the parent screen of each connection attempt.
 */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_412.class)
public abstract class ConnectTargetMixin {

    /**
     * The hook is static because the target is static; the descriptor fixes the overload that also
     * takes the quick-play flag and account-transfer data.
     */
    @Inject(method = "method_36877(Lnet/minecraft/class_437;Lnet/minecraft/class_310;Lnet/minecraft/class_639;Lnet/minecraft/class_642;ZLnet/minecraft/class_9112;)V", at = @At("HEAD"))
    private static void velo$rememberTarget(net.minecraft.class_437 prev, net.minecraft.class_310 mc,
            net.minecraft.class_639 addr, net.minecraft.class_642 info, boolean quickPlay,
            net.minecraft.class_9112 accountTransfer,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Only the server entry and parent screen are passed on; the address, client, quick-play
        // flag and transfer data are not used.
        net.bravovan.velo.client.util.LastConnectTarget.remember(info, prev);
    }
}
