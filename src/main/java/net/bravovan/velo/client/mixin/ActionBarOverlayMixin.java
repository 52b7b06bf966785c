package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;
import net.bravovan.velo.client.modules.hud.ActionBarLogModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures every action-bar message as it arrives, so the Action Bar Log HUD
 * module can record it. This is pure observation - the call is never
 * cancelled and nothing about normal display changes.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class ActionBarOverlayMixin {

    /**
     * Injected at HEAD without cancellation, so the message is recorded before the game handles it
     * and display is unchanged.
     */
    @Inject(method = "method_1758", at = @At("HEAD"))
    private void velo$captureActionBar(class_2561 message, boolean tinted, CallbackInfo ci) {
        ActionBarLogModule.capture(message);
    }
}
