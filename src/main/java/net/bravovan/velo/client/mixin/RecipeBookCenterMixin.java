package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Re-centre the recipe-book–adjusted inventory/crafting background when "Centered GUI" is on. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_507.class)
public abstract class RecipeBookCenterMixin {

    /**
     * Without require = 0, a failed shadow fails the load if the names are wrong.
     */
    @Shadow private int field_3102; // the recipe-book offset applied to the widgets

    @Shadow private boolean field_34001;
    @Shadow private int field_3101;
    @Shadow public abstract boolean method_2605();

    /**
     * Runs right after vanilla writes field_3102, so the centred value overrides it.
     */
    @Inject(method = "method_2579", require = 0, at = @At(value = "FIELD", target = "Lnet/minecraft/class_507;field_3102:I", opcode = org.objectweb.asm.Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void velo$centerWidgets(CallbackInfo ci) {
        // Nothing is done when field_34001 is set or the module is off, and vanilla's offset
        // stays.
        if (this.field_34001 || !net.bravovan.velo.client.modules.qol.CenteredInventoryModule.on()) return;
        // 176 is passed as the background width here.
        final int w = net.bravovan.velo.client.modules.qol.CenteredInventoryModule
                .bookOffset(this.field_3101, 176);
        // A negative result means no fit, and the vanilla offset is kept.
        if (w >= 0) this.field_3102 = w; // fits → centred; else leave vanilla's offset alone
    }

    @Inject(method = "method_2595", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$center(int width, int backgroundWidth, CallbackInfoReturnable<Integer> cir) {
        // This applies only when method_2605 is true and field_34001 is false; otherwise vanilla
        // runs untouched.
        if (!this.method_2605() || this.field_34001) return;
        // -1 when the module is off, which sends control to the restore branch.
        final int x = net.bravovan.velo.client.modules.qol.CenteredInventoryModule.on()
                ? net.bravovan.velo.client.modules.qol.CenteredInventoryModule
                        .bookOffset(width, backgroundWidth)
                : -1;
        // The offset and the returned x must change together, or the widgets and background drift
        // apart.
        if (x >= 0) {
            this.field_3102 = x; // reposition the slot/button widgets consistently
            // Plain centring, e.g. a width of 400 and a background of 176 give 112.
            cir.setReturnValue((width - backgroundWidth) / 2); // and draw the background there
        } else {
            // not centered: restore the default offset and let vanilla compute the position
            this.field_3102 = 86;
        }
    }
}
