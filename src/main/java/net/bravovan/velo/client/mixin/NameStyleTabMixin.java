package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.tiers.TierTags;
import net.bravovan.velo.client.util.TabListCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Styles player names in the tab list. A name already in
 * {@link TabListCache} is returned at the head without running the original
 * method; otherwise the vanilla result is styled, cached, and decorated with
 * the player's tier tag.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class NameStyleTabMixin {

    @Inject(method = "method_1918", at = @At("HEAD"), cancellable = true)
    private void velo$cached(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
        // The pattern match fails when the cache holds no name, and then the original method runs
        // and the return hook fills the cache.
        if (TabListCache.name(entry, entry.method_2971()) instanceof class_2561 cached) {
            // Setting a return value at the head cancels the rest of the method, and the return
            // hook then does not run for this call.
            cir.setReturnValue(TierTags.decorate(cached, entry.method_2966().id(), true));
        }
    }

    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void velo$nameStyle(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
        // Tagging takes the vanilla result at return time, so anything else that changes the
        // return value before this hook is kept.
        class_2561 tagged = NameStyles.tagName(cir.getReturnValue(),
                entry.method_2966().name(), 1);
        // The cached value is stored before the tier tag is added, so both paths add the tag
        // exactly once.
        TabListCache.storeName(entry, entry.method_2971(), tagged);
        cir.setReturnValue(TierTags.decorate(tagged, entry.method_2966().id(), true));
    }
}
