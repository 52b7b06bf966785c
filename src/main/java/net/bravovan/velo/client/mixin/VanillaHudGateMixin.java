/*
 * Gates parts of class_329's rendering on HudManager flags. Three injections cancel whole methods
 * at their start, and one redirect skips a single call inside a method. Each check runs on every
 * invocation, so flag changes apply without reloading. With require = 0, a missing target is
 * skipped instead of raising an error.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_337;
import net.minecraft.class_9779;
import net.bravovan.velo.client.hud.HudManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class VanillaHudGateMixin {

   @Inject(method = "method_1765", at = @At("HEAD"), cancellable = true, require = 0)
   private void velo$effects(class_332 context, class_9779 tick, CallbackInfo ci) {
      if (HudManager.hidesVanillaEffects()) {
         ci.cancel();
      }
   }

   @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true, require = 0)
   private void velo$crosshair(class_332 context, class_9779 tick, CallbackInfo ci) {
      // A true result cancels the original method; on false the original runs as normal after
      // HudManager's call.
      if (HudManager.drawCustomCrosshair(context)) {
         ci.cancel();
      }
   }

   @Inject(method = "method_55803(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("HEAD"), cancellable = true, require = 0)
   private void velo$scoreboard(class_332 context, class_9779 tick, CallbackInfo ci) {
      if (HudManager.hidesVanillaScoreboard()) {
         ci.cancel();
      }
   }

   /**
    * Only this one call is skipped, so the rest of method_55808 still runs.
    */
   @Redirect(method = "method_55808", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_337;method_1796(Lnet/minecraft/class_332;)V"), require = 0)
   private void velo$bossBar(class_337 bars, class_332 context) {
      if (!HudManager.hidesVanillaBossBar()) {
         bars.method_1796(context);
      }
   }
}
