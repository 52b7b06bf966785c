/*
 * Wraps each call to class_303.method_75757 inside class_338.method_1815 and gives
 * ChatHeadsModule.split the line's comp_893 value, the requested width and a callback that
 * performs the real wrap.
 */
package net.bravovan.velo.dev.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_303;
import net.minecraft.class_327;
import net.minecraft.class_338;
import net.minecraft.class_5481;
import net.bravovan.velo.dev.tweaks.ChatHeadsModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Hands the chat line wrapping to ChatHeadsModule, which calls the original
// wrap with the width it chooses.
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatHeadsSplitMixin {

    @WrapOperation(
        method = "method_1815",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/class_303;method_75757(Lnet/minecraft/class_327;I)Ljava/util/List;"),
        require = 0
    )
    private List<class_5481> velo$split(class_303 line, class_327 font, int width,
                                        Operation<List<class_5481>> original) {
        // The lambda keeps the same line and font but uses the module's width w; if the module
        // passes the width unchanged, the result is the vanilla one. Whatever list split returns
        // becomes the wrapped lines.
        return ChatHeadsModule.split(line.comp_893(), width,
                w -> original.call(line, font, w));
    }
}
