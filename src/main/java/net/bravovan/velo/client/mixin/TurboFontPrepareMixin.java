/*
 * Wraps the whole of class_327.method_71795 so that each call goes to FontPrepareMemo.get, along
 * with the receiver, all seven arguments and the original operation. The memo then chooses between
 * a stored result and calling original.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_5481;
import net.bravovan.velo.client.modules.performance.FontPrepareMemo;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Memoizes prepared text through {@link FontPrepareMemo}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_327.class)
public abstract class TurboFontPrepareMixin {

    /**
     * With require = 0, a descriptor that does not match leaves the method unwrapped, and text is
     * prepared as usual.
     */
    @WrapMethod(method = "method_71795(Lnet/minecraft/class_5481;FFIZZI)Lnet/minecraft/class_327$class_11465;", require = 0)
    private class_327.class_11465 velo$memo(class_5481 string, float x, float y, int color,
                                            boolean shadow, boolean includeEmpty, int backgroundColor,
                                            com.llamalad7.mixinextras.injector.wrapoperation.Operation<class_327.class_11465> original) {
        return FontPrepareMemo.get((class_327) (Object) this, string, x, y, color, shadow,
                includeEmpty, backgroundColor, original);
    }
}
