/*
 * Lets phantom players pass through blocks and stay standing. The tick hook forces field_5960 to
 * true right after vanilla first assigns it, and the pose hook pins the pose. Both ask
 * PhantomModule.noClip with the same three player values, so they agree on when a player is a
 * phantom.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.qol.PhantomModule;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets phantom players pass through blocks. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_1657.class)
public abstract class PhantomNoClipMixin {

    /**
     * Injects after the first PUTFIELD of field_5960 in method_5773, so this write overrides the
     * value vanilla just set.
     */
    @Inject(method = "method_5773", require = 0,
            at = @At(value = "FIELD",
                     target = "Lnet/minecraft/class_1657;field_5960:Z",
                     opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER, ordinal = 0))
    private void velo$noClip(CallbackInfo ci) {
        // The Object cast reaches the target player from inside the mixin.
        net.minecraft.class_1657 self = (net.minecraft.class_1657) (Object) this;
        // Passes method_5667, field_7479 of method_31549, and method_68878; only a true result
        // sets the flag.
        if (PhantomModule.noClip(
                self.method_5667(), self.method_31549().field_7479, self.method_68878()))
            self.field_5960 = true;
    }

    /**
     * Runs at HEAD of method_7318 so the vanilla pose update can be skipped.
     */
    @Inject(method = "method_7318", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$standing(CallbackInfo ci) {
        // A phantom always keeps the standing pose.
        net.minecraft.class_1657 self = (net.minecraft.class_1657) (Object) this;
        if (PhantomModule.noClip(
                self.method_5667(), self.method_31549().field_7479, self.method_68878())) {
            // Sets the pose to class_4050.field_18076 explicitly.
            self.method_18380(net.minecraft.class_4050.field_18076);
            // Cancel so vanilla does not overwrite the pose just set.
            ci.cancel();
        }
    }
}
