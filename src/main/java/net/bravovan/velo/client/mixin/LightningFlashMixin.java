package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_638;
import net.bravovan.velo.client.modules.performance.FullBrightModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Lightning sky-flash hook: skips starting the flash when FullBrightModule hides it.
// require = 0: a miss leaves the vanilla flash.
@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class LightningFlashMixin
{
	/**
	 * Only calls with a positive flash count are cancelled; a count of zero or less passes
	 * through.
	 */
	@Inject(method = "method_8509", at = @At("HEAD"), cancellable = true, require = 0)
	private void velo$noFlash(int flashes, CallbackInfo ci)
	{
		if (flashes > 0 && FullBrightModule.hideFlash())
		{
			ci.cancel();
		}
	}
}
