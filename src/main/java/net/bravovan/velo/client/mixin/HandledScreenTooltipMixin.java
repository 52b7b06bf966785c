package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.bravovan.velo.client.modules.qol.ShulkerPreview;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Item tooltips would draw on top of the Shulker Preview popup; suppress the tooltip while the
// preview asks for it.
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenTooltipMixin
{
	/**
	 * Runs at HEAD so a cancel skips the whole tooltip draw; x and y are passed on so the preview
	 * can decide from the cursor position.
	 */
	@Inject(method = "method_2380", at = @At("HEAD"), cancellable = true)
	private void velo$hideForPreview(class_332 context, int x, int y, CallbackInfo ci)
	{
		// The cast through Object is needed because the mixin class is not itself a class_437 to
		// the compiler.
		if (ShulkerPreview.suppressTooltip((class_437)(Object)this, x, y))
		{
			ci.cancel();
		}
	}
}
