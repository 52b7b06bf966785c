package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.bravovan.velo.client.gui.VeloFonts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Bounds VeloFonts' HUD font scope to one render of the vanilla HUD, so text drawn outside the HUD
// is untouched.
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class HudFontScopeMixin
{
	/**
	 * Opened at HEAD and closed at RETURN, so everything drawn in between uses the HUD font.
	 */
	@Inject(method = "method_1753", at = @At("HEAD"))
	private void velo$hudFontStart(CallbackInfo ci)
	{
		VeloFonts.beginHud();
	}

	/**
	 * Only normal returns reach this; an exception in the HUD render would skip endHud.
	 */
	@Inject(method = "method_1753", at = @At("RETURN"))
	private void velo$hudFontEnd(CallbackInfo ci)
	{
		VeloFonts.endHud();
	}
}
