/*
 * Caches two costs of the player list HUD in TabListCache. The list query is answered at its head
 * from a cached list when one exists, and a freshly computed list is stored back at its return.
 * The text width measurements inside the render method are wrapped so that a known width skips the
 * real measurement, and a new width is stored after measuring.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_355;
import net.minecraft.class_5348;
import net.minecraft.class_640;
import net.bravovan.velo.client.util.TabListCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches the tab list's player list ({@code method_48213}) and the text widths
 * measured while rendering it ({@code method_1919}) in {@link TabListCache}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class TabListCacheMixin {
    @Inject(method = "method_48213", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$cachedList(CallbackInfoReturnable<List<class_640>> cir) {
        List<?> cached = TabListCache.entries();
        // A null from the cache means nothing is stored, so vanilla computes the list.
        if (cached != null) {
            // The cast is unchecked and relies on the cache holding lists of player entries.
            cir.setReturnValue((List<class_640>) cached);
        }
    }

    /**
     * This runs only when vanilla computed the list, because a cached answer at the head returns
     * before any return point is reached.
     */
    @Inject(method = "method_48213", at = @At("RETURN"), require = 0)
    private void velo$storeList(CallbackInfoReturnable<List<class_640>> cir) {
        TabListCache.storeEntries(cir.getReturnValue());
    }

    @WrapOperation(method = "method_1919", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_27525(Lnet/minecraft/class_5348;)I"))
    private int velo$cachedWidth(class_327 renderer, class_5348 text,
                                 Operation<Integer> original) {
        int known = TabListCache.width(text);
        // A negative value signals a miss; zero is a valid cached width.
        if (known >= 0) {
            return known;
        }
        int width = original.call(renderer, text);
        TabListCache.storeWidth(text, width);
        return width;
    }
}
