package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_759;
import net.bravovan.velo.client.modules.pvp.ItemPositionModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// First-person arm placement: shifts the arm by ItemPositionModule's offset before vanilla poses it;
// x negates for the left arm to stay a left/right mirror. require = 0: a miss leaves the vanilla
// position.
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class ItemPositionArmMixin
{
	/**
	 * HEAD, so the shift is applied to the matrix before vanilla's own transforms and every arm
	 * transform is offset by it.
	 */
	@Inject(method = "method_3219", at = @At("HEAD"), require = 0)
	private void velo$armOffset(class_4587 matrices, class_11659 queue, int light, float equipProgress, float swingProgress, class_1306 arm, CallbackInfo ci)
	{
		// A null result means no offset, and the arm keeps the vanilla position.
		float[] o = ItemPositionModule.armOffset(true);
		if (o != null)
		{
			// Only x flips sign: an offset of 0.2 moves the right arm by +0.2 and the left arm by
			// -0.2, while y and z are shared.
			matrices.method_46416(o[0] * (arm == class_1306.field_6183 ? 1 : -1), o[1], o[2]);
		}
	}
}
