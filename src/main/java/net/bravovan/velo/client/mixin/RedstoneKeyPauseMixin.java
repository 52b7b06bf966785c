/*
 * Forces two boolean queries on the key binding class to return false for Velo-category keybinds
 * while RedstoneMode is active. Both hooks share the velo$paused check, so the press query and the
 * held query always agree.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.redstone.RedstoneMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link RedstoneMode} is active, keybinds in the Velo category neither
 * report a press nor report being held. Other keybinds are unaffected.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public abstract class RedstoneKeyPauseMixin {
    @Inject(method = "method_1436", at = @At("HEAD"), cancellable = true)
    private void velo$pauseClick(CallbackInfoReturnable<Boolean> cir) {
        if (velo$paused()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_1434", at = @At("HEAD"), cancellable = true)
    private void velo$pauseHeld(CallbackInfoReturnable<Boolean> cir) {
        if (velo$paused()) {
            cir.setReturnValue(false);
        }
    }

    @Unique
    private boolean velo$paused() {
        // Checking the mode first skips the category lookup for every keybind while redstone mode
        // is off.
        if (!RedstoneMode.active()) {
            return false;
        }
        class_304 self = (class_304) (Object) this;
        // The comparison is by reference, so only the very CATEGORY object matches; an equal but
        // distinct value would not pause.
        return self.method_1423() == VeloKeybinds.CATEGORY;
    }
}
