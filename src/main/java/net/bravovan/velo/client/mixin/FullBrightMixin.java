/*
 * Injects at the head of two class_1309 methods that take an effect holder: method_6059, which
 * returns a Boolean, and method_6112, which returns a class_1293. When velo$shouldSpoof agrees, it
 * cancels each call with a substitute result. Otherwise the original method runs unchanged.
 */
package net.bravovan.velo.client.mixin;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_6880;
import net.bravovan.velo.client.modules.performance.FullBrightModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class FullBrightMixin {

    /**
     * This one shared instance is returned for every spoofed method_6112 call, so no new object is
     * built per query.
     */
    private static final class_1293 FAKE_NIGHT_VISION =
            new class_1293(class_1294.field_5925, 999999);

    @Inject(method = "method_6059", at = @At("HEAD"), cancellable = true)
    private void velo$fullBrightHas(class_6880<class_1291> effect, CallbackInfoReturnable<Boolean> cir) {
        if (velo$shouldSpoof(effect)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_6112", at = @At("HEAD"), cancellable = true)
    private void velo$fullBrightGet(class_6880<class_1291> effect,
                                    CallbackInfoReturnable<class_1293> cir) {
        if (velo$shouldSpoof(effect)) {
            cir.setReturnValue(FAKE_NIGHT_VISION);
        }
    }

    /**
     * Spoofs only when all three checks pass: FullBrightModule reports both flags, the holder
     * matches field_5925, and this instance is the client's field_1724.
     */
    private boolean velo$shouldSpoof(class_6880<class_1291> effect) {
        if (!FullBrightModule.isActive() || !FullBrightModule.fakeNightVision()) {
            return false;
        }

        // The != compares references, so only the identical comp_349 object matches, not an equal
        // copy.
        if (effect.comp_349() != class_1294.field_5925.comp_349()) {
            return false;
        }

        class_310 client = class_310.method_1551();

        // The cast to Object allows a reference comparison with field_1724. A null field_1724
        // never matches.
        return client.field_1724 != null && (Object) this == client.field_1724;
    }
}
