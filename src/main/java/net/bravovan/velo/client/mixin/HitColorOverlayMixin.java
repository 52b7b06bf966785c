package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_922;
import net.bravovan.velo.client.modules.pvp.HitColorModule;
import net.bravovan.velo.client.pvp.HitColorEquipment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Recolours a hurt entity's overlay with the row HitColorModule picks for the entity's category.
//
// require = 0: if the hook is missing, the hurt flash stays vanilla and the module no-ops.
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class HitColorOverlayMixin
{
	/**
	 * At RETURN, so vanilla's colour is computed first and then adjusted instead of replaced from
	 * scratch.
	 */
	@Inject(method = "method_23622", at = @At("RETURN"), cancellable = true, require = 0)
	private static void velo$hitColor(class_10042 state, float whiteOverlay, CallbackInfoReturnable<Integer> cir)
	{
		// Entities where field_53460 is false keep the vanilla overlay untouched.
		if (!state.field_53460)
		{
			return;
		}
		int row = HitColorModule.rowFor(HitColorEquipment.category(state));
		// A negative row means no override for this category.
		if (row >= 0)
		{
			// withRow receives the vanilla value, so what it keeps of that value is up to withRow.
			cir.setReturnValue(HitColorModule.withRow(cir.getReturnValueI(), row));
		}
	}
}
