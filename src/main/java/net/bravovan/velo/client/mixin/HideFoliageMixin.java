/*
 * When HideFoliageModule.hidden accepts the class_2248 that this instance reports through
 * method_26204, method_26217 returns class_2464.field_11455 straight away. Otherwise the original
 * method runs unchanged.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2464;
import net.minecraft.class_4970;
import net.bravovan.velo.client.modules.rendering.HideFoliageModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Makes blocks that HideFoliageModule hides render as invisible. require = 0: a miss keeps the
// module inert.
@Environment(EnvType.CLIENT)
@Mixin(value = class_4970.class_4971.class)
public abstract class HideFoliageMixin
{
	/**
	 * Mixin binds this declaration to the target's own method_26204, which is how the hook reads
	 * the class_2248 of the instance being queried.
	 */
	@Shadow
	public abstract class_2248 method_26204();

	@Inject(method = "method_26217", at = @At("HEAD"), cancellable = true, require = 0)
	private void velo$hideFoliage(CallbackInfoReturnable<class_2464> cir)
	{
		if (HideFoliageModule.hidden(this.method_26204()))
		{
			// Setting a return value at HEAD on a cancellable inject skips the rest of
			// method_26217.
			cir.setReturnValue(class_2464.field_11455);
		}
	}
}
