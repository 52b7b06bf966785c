package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Crash-proofing: {@code method_44813()} mutates plain ArrayLists, so a call made
 * off the client thread is cancelled and {@code method_1817()} is scheduled on the
 * client thread instead. Cost is a cheap thread check plus the occasional
 * {@code execute()}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatRefreshThreadMixin {

    @Inject(method = "method_44813", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$onRenderThread(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Only calls off the client thread are deferred; on-thread calls run vanilla directly.
        if (!client.method_18854()) {
            ci.cancel();
            // The scheduled task calls method_1817 rather than the cancelled method.
            client.execute(() -> ((class_338) (Object) this).method_1817());
        }
    }
}
