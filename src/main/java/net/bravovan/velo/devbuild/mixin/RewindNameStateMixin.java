package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_897;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class RewindNameStateMixin {

    // Remove the name label (and, for players, the extra label) from a hidden entity's render state,
    // so no label is drawn for it.
    @Inject(method = "method_62425(Lnet/minecraft/class_1297;F)Lnet/minecraft/class_10017;",
        at = @At("RETURN"))
    private void velo$rewindHideName(class_1297 entity, float tickProgress, CallbackInfoReturnable<class_10017> cir) {
        if (RewindApply.nameHidden(entity)) {
            // The state is changed in place after it has been built, so the renderer sees the
            // cleared labels.
            class_10017 state = cir.getReturnValue();
            state.field_53337 = null;
            // Only player render states have the extra label field, hence the type check.
            if (state instanceof class_10055 player) player.field_53525 = null;
        }
    }
}
