package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.performance.ParallelBlockStates;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets ParallelBlockStates defer the class_2680.method_26200 calls in class_2246's static initializer. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_2246.class)
public abstract class ParallelBlockStatesMixin {

    // require = 0: if the wrap cannot be applied, nothing is deferred but the load goes on.
    @WrapOperation(method = "<clinit>",
            require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_2680;method_26200()V"))
    private static void velo$defer(net.minecraft.class_2680 state, Operation<Void> original) {
        // If ParallelBlockStates takes the state, the original call is skipped; it is expected to
        // run it later, such as on flush.
        if (ParallelBlockStates.defer(state)) return;
        // Not deferred, for example before arm or when refused: runs inline as vanilla does.
        original.call(state);
    }
}
