/*
 * Adjusts the player list layout by hooking calls inside the list render method and delegating the
 * numbers to TabNames. At the head, begin tells TabNames whether an objective is shown and whether
 * its render type equals the compared constant. After that, the first and second width
 * measurements are redirected for names and scores, and the third fill call records the row span.
 * Finally, the two bound arguments of every score draw are rewritten. Because begin runs at the
 * head, it fires before the other hooks within the same render call.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_5348;
import net.bravovan.velo.client.gui.TabNames;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tab-list layout: redirects the name and score width measurements, the row
 * background geometry and the score column bounds of the vanilla render method
 * through {@link TabNames}, which holds the layout arithmetic.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class TabListLayoutMixin {
    @Inject(method = "method_1919", at = @At("HEAD"))
    private void velo$begin(class_332 context, int width,
                            class_269 scoreboard, class_266 objective,
                            CallbackInfo ci) {
        // The second flag is false whenever the objective is null, so a null objective is never
        // dereferenced.
        TabNames.begin(objective != null,
                objective != null && objective.method_1118()
                        == class_274.class_275.field_1471);
    }

    @WrapOperation(method = "method_1919",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/class_327;method_27525(Lnet/minecraft/class_5348;)I"))
    private int velo$nameWidth(class_327 textRenderer, class_5348 name,
                               Operation<Integer> original) {
        // The original measurement is never called; TabNames.measure produces the name width
        // itself.
        return TabNames.measure(textRenderer, name);
    }

    @WrapOperation(method = "method_1919",
            at = @At(value = "INVOKE", ordinal = 1,
                    target = "Lnet/minecraft/class_327;method_27525(Lnet/minecraft/class_5348;)I"))
    private int velo$scoreWidth(class_327 textRenderer, class_5348 score,
                                Operation<Integer> original) {
        // Unlike the name, the score is measured by vanilla first, and TabNames only adjusts the
        // resulting width.
        return TabNames.scoreWidth(textRenderer, original.call(textRenderer, score));
    }

    // Records the row's horizontal band before the row background is filled.
    @WrapOperation(method = "method_1919",
            at = @At(value = "INVOKE", ordinal = 2,
                    target = "Lnet/minecraft/class_332;method_25294(IIIII)V"))
    private void velo$row(class_332 ctx, int x1, int y1, int x2, int y2,
                          int color, Operation<Void> original) {
        // The span is recorded before the fill, and the fill still draws with the unchanged
        // coordinates.
        TabNames.row(x1, x2);
        original.call(ctx, x1, y1, x2, y2, color);
    }

    /**
     * With no ordinal, this rewrites the argument on every score draw call in the render method.
     * Index 4 is the second int of the pair, the right bound.
     */
    @ModifyArg(method = "method_1919", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_355;method_1922(Lnet/minecraft/class_266;ILnet/minecraft/class_355$class_9018;IILjava/util/UUID;Lnet/minecraft/class_332;)V"),
            index = 4)
    private int velo$scoreRight(int right) {
        return TabNames.scoreRight(right);
    }

    /**
     * Index 3 is the first int of the pair, the left bound, and it is rewritten on the same calls
     * as the right bound.
     */
    @ModifyArg(method = "method_1919", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_355;method_1922(Lnet/minecraft/class_266;ILnet/minecraft/class_355$class_9018;IILjava/util/UUID;Lnet/minecraft/class_332;)V"),
            index = 3)
    private int velo$scoreLeft(int left) {
        return TabNames.scoreLeft(left);
    }
}
