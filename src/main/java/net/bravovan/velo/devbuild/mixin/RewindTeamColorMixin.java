/*
 * Replaces an entity's method_22861 color with RewindApply's outline color for that entity, when
 * the replay sets one.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.bravovan.velo.devbuild.rewind.RewindApply;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class RewindTeamColorMixin {

    // Use the replay's outline color for the entity when one is set.
    @Inject(method = "method_22861", at = @At("RETURN"), cancellable = true)
    private void velo$rewindOutline(CallbackInfoReturnable<Integer> cir) {
        // The cast through Object is needed because the compiler types this as the mixin class; at
        // runtime it is the class_1297 instance.
        int color = net.bravovan.velo.devbuild.rewind.RewindApply.outlineColor((class_1297) (Object) this);
        // A negative value means no override, so -1 keeps vanilla's value.
        if (color >= 0) cir.setReturnValue(color);
    }
}
