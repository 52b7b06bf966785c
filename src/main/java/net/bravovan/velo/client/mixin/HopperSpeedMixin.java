/*
 * Hooks class_2614 statics so that HopperSpeedModule's static fields steer hoppers. method_11243
 * can be forced to report false, and pushes (method_11246) and pulls (method_11241) run up to
 * itemsPerTransfer times per call. method_11247 pickups can be refused, and the literal 8 becomes
 * the module's cooldown. The fields are read on every call, so a change takes effect on the next
 * hopper operation.
 */
package net.bravovan.velo.client.mixin;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1542;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2614;
import net.minecraft.class_2615;
import net.minecraft.class_2680;
import net.bravovan.velo.client.modules.redstone.HopperSpeedModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Changes hopper pacing by hooking class_2614's move/pull/pickup statics.
//
// Each hook is gated on the module at the HEAD, so with the module off vanilla runs unchanged.
// The push/pull hooks call the original method repeatedly; the repeating flag keeps those calls
// from re-entering the hook.
@Environment(EnvType.CLIENT)
@Mixin(value = class_2614.class)
public abstract class HopperSpeedMixin
{
	/**
	 * Mixin binds calls on this declaration to class_2614's own method_11246, which lets
	 * velo$pushMany repeat the original push.
	 */
	@Shadow
	private static boolean method_11246(class_1937 level, class_2338 pos, class_2614 hopper)
	{
		throw new AssertionError();
	}

	@Shadow
	public static boolean method_11241(class_1937 level, class_2615 container)
	{
		throw new AssertionError();
	}

	@Inject(method = "method_11243", at = @At("HEAD"), cancellable = true)
	private static void velo$transfersOff(class_1937 level, class_2338 pos, class_2680 state, class_2614 hopper, BooleanSupplier supplier, CallbackInfoReturnable<Boolean> cir)
	{
		if (HopperSpeedModule.active && HopperSpeedModule.transfersOff)
		{
			// Returning false at HEAD skips the whole body of method_11243.
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "method_11246", at = @At("HEAD"), cancellable = true)
	private static void velo$pushMany(class_1937 level, class_2338 pos, class_2614 hopper, CallbackInfoReturnable<Boolean> cir)
	{
		// With itemsPerTransfer at 1 or less, the single vanilla push is already the right amount,
		// so the hook steps aside.
		if (!HopperSpeedModule.active || HopperSpeedModule.repeating || HopperSpeedModule.itemsPerTransfer <= 1)
		{
			return;
		}
		HopperSpeedModule.repeating = true;
		boolean any = false;
		try
		{
			// The loop stops at the first failed push. Example: itemsPerTransfer 4 with two
			// movable items gives calls 1 and 2 returning true and call 3 returning false, so two
			// pushes happen and the result is true. If the first call fails, any stays false.
			for (int i = 0; i < HopperSpeedModule.itemsPerTransfer && method_11246(level, pos, hopper); i++)
			{
				any = true;
			}
			cir.setReturnValue(any);
		}
		finally
		{
			// Clearing the flag in finally keeps it from staying true after a throw, which would
			// make every later push and pull skip these hooks.
			HopperSpeedModule.repeating = false;
		}
	}

	@Inject(method = "method_11241(Lnet/minecraft/class_1937;Lnet/minecraft/class_2615;)Z", at = @At("HEAD"), cancellable = true)
	private static void velo$pullMany(class_1937 level, class_2615 container, CallbackInfoReturnable<Boolean> cir)
	{
		if (!HopperSpeedModule.active || HopperSpeedModule.repeating)
		{
			return;
		}
		// Any container that is not a class_2614 counts as a cart here, so the minecarts setting
		// decides whether it is affected at all.
		boolean cart = !(container instanceof class_2614);
		if (cart && !HopperSpeedModule.minecarts)
		{
			return;
		}
		// transfersOff also blocks pulls, but only after the cart check, so carts with minecarts
		// off still pull normally.
		if (HopperSpeedModule.transfersOff)
		{
			cir.setReturnValue(false);
			return;
		}
		if (HopperSpeedModule.itemsPerTransfer <= 1)
		{
			return;
		}
		HopperSpeedModule.repeating = true;
		boolean any = false;
		try
		{
			// Same stop-at-first-failure loop as velo$pushMany, repeating method_11241 for this
			// container.
			for (int i = 0; i < HopperSpeedModule.itemsPerTransfer && method_11241(level, container); i++)
			{
				any = true;
			}
			cir.setReturnValue(any);
		}
		finally
		{
			HopperSpeedModule.repeating = false;
		}
	}

	@Inject(method = "method_11247(Lnet/minecraft/class_1263;Lnet/minecraft/class_1542;)Z", at = @At("HEAD"), cancellable = true)
	private static void velo$noPickup(class_1263 inventory, class_1542 item, CallbackInfoReturnable<Boolean> cir)
	{
		if (HopperSpeedModule.active && !HopperSpeedModule.pickUpItems)
		{
			cir.setReturnValue(false);
		}
	}

	// Per-transfer cooldown: the hardcoded 8 in method_11243 and method_11253 is replaced by the
	// module's cooldown. No-op when inactive. require = 0: a miss keeps the vanilla cooldown.
	@ModifyConstant(
		method = {
			"method_11243",
			"method_11253(Lnet/minecraft/class_1263;Lnet/minecraft/class_1263;Lnet/minecraft/class_1799;ILnet/minecraft/class_2350;)Lnet/minecraft/class_1799;"
		},
		constant = @Constant(intValue = 8),
		require = 0)
	private static int velo$cooldown(int vanilla)
	{
		// With no ordinal given, every literal 8 in the two methods is replaced, not only the
		// first one.
		return HopperSpeedModule.active ? HopperSpeedModule.cooldown : vanilla;
	}
}
