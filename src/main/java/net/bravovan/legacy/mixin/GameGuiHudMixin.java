/*
 * After the in-game HUD has rendered, draws every HUD module on top of it.
 */
package net.bravovan.legacy.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_97866173;
import net.bravovan.legacy.feature.Modules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the HUD modules at the end of the in-game HUD render. */
@Mixin(C_97866173.class)
public abstract class GameGuiHudMixin {

    @Inject(method = "m_94668477", at = @At("TAIL"))
    private void velo$hud(float tickDelta, CallbackInfo ci) {
        // Running at the tail puts module output above everything the stock HUD drew.
        Modules.renderHud(Minecraft.m_20213497());
    }
}
