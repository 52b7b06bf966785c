package net.bravovan.velo.client.mixin;

import net.bravovan.velo.client.addon.ScrollHandlers;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets an active scroll handler take the mouse wheel before the game does. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_312.class)
public class MouseScrollMixin {

    /** A wheel turn a handler took never reaches the open screen or the hotbar. */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void velo$scroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // Only the vertical wheel is offered; horizontal scrolling always reaches the game. When
        // no handler takes it, the game handles it as usual.
        if (ScrollHandlers.dispatch(vertical)) ci.cancel();
    }
}
