/*
 * Brackets each call to class_970's method_17157 so that HitColorEquipment.armorTint holds a value
 * only for that one render. The HEAD hook sets the value from the state's field_53460 flag and its
 * category, and the RETURN hook puts it back to -1. Outside those two points the field reads -1.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_970;
import net.bravovan.velo.client.modules.pvp.HitColorModule;
import net.bravovan.velo.client.pvp.HitColorEquipment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Tints a hurt entity's ARMOR (not just its body): while the armor layer renders, the tint for the
// state's category is held in HitColorEquipment.armorTint, and reset to -1 afterwards.
@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
public abstract class HitColorArmorMixin
{
	@Inject(method = "method_17157(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10034;FF)V", at = @At("HEAD"), require = 0)
	private void velo$begin(class_4587 matrices, class_11659 queue, int light, class_10034 state, float limbAngle, float limbDistance, CallbackInfo ci)
	{
		// When field_53460 is false the tint is -1 directly, so HitColorModule.armorTint is
		// consulted only for states that have the flag set.
		HitColorEquipment.armorTint = state.field_53460 ? HitColorModule.armorTint(HitColorEquipment.category(state)) : -1;
	}

	@Inject(method = "method_17157(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10034;FF)V", at = @At("RETURN"), require = 0)
	private void velo$end(class_4587 matrices, class_11659 queue, int light, class_10034 state, float limbAngle, float limbDistance, CallbackInfo ci)
	{
		// The reset on return means a later render that does not pass through velo$begin does not
		// inherit the previous state's tint.
		HitColorEquipment.armorTint = -1;
	}
}
