package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10039;
import net.minecraft.class_1542;
import net.minecraft.class_916;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws at most one model per dropped item stack while Anti Farm Lag simplifies
 * items. Only the render state changes; the real stacks are untouched.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_916.class)
public abstract class AntiFarmLagItemMixin {

    @Inject(method = "method_62470(Lnet/minecraft/class_1542;Lnet/minecraft/class_10039;F)V",
            at = @At("TAIL"), require = 0)
    private void velo$single(class_1542 entity, class_10039 state, float tickProgress, CallbackInfo ci) {
        // Runs at TAIL so it caps the count after the vanilla code has filled the render state.
        if (AntiFarmLagModule.simplifyItems()) {
            // Cap the number of models drawn for the stack at one.
            state.field_55311 = Math.min(state.field_55311, 1);
        }
    }
}
