/*
 * After class_591's method_62110 finishes, the hook finds the class_1657 that the render state
 * names by field_53528. It asks HoldUpItemsModule.armPitch for one pitch per arm and writes each
 * result into field_3401 or field_27433 of the class_572 model. Each arm is decided on its own, so
 * one arm can be posed while the other stays as vanilla set it.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.bravovan.velo.client.modules.rendering.HoldUpItemsModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Poses a player's arms after vanilla has set them up. HoldUpItemsModule decides each arm's pitch;
// NaN leaves that arm as vanilla posed it. require = 0: a miss keeps the module inert.
@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public abstract class HoldUpItemsPoseMixin
{
	@Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("TAIL"), require = 0)
	private void velo$holdUp(class_10055 state, CallbackInfo ci)
	{
		class_310 client = class_310.method_1551();
		// The hook returns early with no world loaded, or when the id does not resolve to a
		// class_1657, and the pose is left untouched.
		if (client.field_1687 == null || !(client.field_1687.method_8469(state.field_53528) instanceof class_1657 player))
		{
			return;
		}
		boolean self = player == client.field_1724;
		// rightMain maps main and off hand onto right and left. When field_6183 is the main arm,
		// the right arm gets the main-hand item and the left arm the off-hand item; otherwise the
		// two are swapped.
		boolean rightMain = player.method_6068() == class_1306.field_6183;
		boolean mainItem = !player.method_6047().method_7960();
		boolean offItem = !player.method_6079().method_7960();
		// method_36455 is converted from degrees to radians before it goes to armPitch.
		float head = (float)Math.toRadians(player.method_36455());
		class_572<?> model = (class_572<?>)(Object)this;
		float r = HoldUpItemsModule.armPitch(self, rightMain, rightMain ? mainItem : offItem, mainItem || offItem, head, player.field_6252);
		float l = HoldUpItemsModule.armPitch(self, !rightMain, rightMain ? offItem : mainItem, mainItem || offItem, head, player.field_6252);
		if (!Float.isNaN(r))
		{
			model.field_3401.field_3654 = r;
			// Whenever a pitch is applied, the second angle field is set to a small fixed value
			// and the third is zeroed, with opposite signs on the two arms.
			model.field_3401.field_3675 = -0.08F;
			model.field_3401.field_3674 = 0.0F;
		}
		if (!Float.isNaN(l))
		{
			model.field_27433.field_3654 = l;
			model.field_27433.field_3675 = 0.08F;
			model.field_27433.field_3674 = 0.0F;
		}
	}
}
