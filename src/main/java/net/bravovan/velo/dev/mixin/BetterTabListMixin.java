/*
 * Hooks method_1919 of class_355 at several points and lets BetterTabListModule decide each value:
 * two int literals, the first stored boolean, the color arguments of fill and text calls, and the
 * start and end of the call. It also intercepts method_1923 for each entry so the module can draw
 * latency itself. Every hook uses require = 0, so a target that is not found leaves only that part
 * vanilla.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;
import net.bravovan.velo.dev.tweaks.BetterTabListModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class BetterTabListMixin {

    /**
     * Without an ordinal this replaces every literal 13 in the method, not one chosen use.
     */
    @ModifyConstant(method = "method_1919", constant = @Constant(intValue = 13), require = 0)
    private int velo$pingColumn(int vanilla) {
        return BetterTabListModule.pingColumn(vanilla);
    }

    /**
     * The same applies to every literal 20: the module receives 20 and its return takes its place.
     */
    @ModifyConstant(method = "method_1919", constant = @Constant(intValue = 20), require = 0)
    private int velo$rows(int vanilla) {
        return BetterTabListModule.rows(vanilla);
    }

    // Overrides the first boolean local stored in the render method (whether heads are shown).
    @ModifyVariable(method = "method_1919", at = @At("STORE"), ordinal = 0, require = 0)
    private boolean velo$heads(boolean vanilla) {
        // The returned value is the one stored, so later reads of that local in the method see it.
        return BetterTabListModule.heads(vanilla);
    }

    // Brackets the whole render so the module can apply its open animation.
    @Inject(method = "method_1919", at = @At("HEAD"), require = 0)
    private void velo$openIn(class_332 context, int screenWidth, class_269 scoreboard, class_266 objective,
                             CallbackInfo ci) {
        // Only the context and width reach the module; the scoreboard and objective parameters are
        // there only to match the target signature.
        BetterTabListModule.beginOpen(context, screenWidth);
    }

    @Inject(method = "method_1919", at = @At("RETURN"), require = 0)
    private void velo$openOut(class_332 context, int screenWidth, class_269 scoreboard, class_266 objective,
                              CallbackInfo ci) {
        // Runs before every return of the method, pairing with beginOpen, but not when the method
        // exits by an exception.
        BetterTabListModule.endOpen(context);
    }

    @ModifyArg(method = "method_1919", require = 0,
               at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25294(IIIII)V"),
               index = 4)
    private int velo$fadeFill(int color) {
        // Index 4 is the last of the five ints in each matching fill call, the one this handler
        // names color.
        return BetterTabListModule.fade(color);
    }

    @ModifyArg(method = "method_1919", require = 0,
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/class_332;method_35720(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;III)V"),
               index = 4)
    private int velo$fadeLine(int color) {
        // Index 4 is the last int after the font and text arguments of each matching text draw.
        return BetterTabListModule.fadeText(color);
    }

    @Inject(method = "method_1923", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$ping(class_332 context, int width, int x, int y, class_640 entry, CallbackInfo ci) {
        // The module turns the entry's profile id and reported latency into the number to show.
        int latency = BetterTabListModule.shownLatency(entry.method_2966().id(), entry.method_2959());
        // A true result means the module drew the ping, so the vanilla body is cancelled; on false
        // vanilla draws as usual.
        if (BetterTabListModule.drawPing(context, width, x, y, latency)) {
            ci.cancel();
        }
    }
}
