package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class RewindRenderMixin {

    // Non-breaking per-entity visibility: skip rendering entities the replay hides.
    // require=0 so a mapping miss degrades to no filter rather than crashing.
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$rewindHidden(class_1297 entity, class_4604 frustum, double x, double y, double z,
                                   CallbackInfoReturnable<Boolean> cir) {
        // Returning false marks the entity as not to be drawn; the entity itself keeps updating
        // normally.
        if (!RewindApply.renderEntity(entity)) cir.setReturnValue(false);
    }
}
