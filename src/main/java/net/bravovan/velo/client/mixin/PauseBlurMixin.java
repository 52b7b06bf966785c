/*
 * Overrides the blur radius that class_315.method_57703 reports, choosing by what screen is open.
 * Branches are tried in order and the first match sets the value. With no match the method is not
 * cancelled, so vanilla's own value is returned.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Strength of the menu blur. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_315.class)
public abstract class PauseBlurMixin {

    // require = 0: if the hook cannot be applied, only the strength tweak is lost.
    @Inject(method = "method_57703()I", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$pauseBlur(CallbackInfoReturnable<Integer> cir) {
        // Precedence: && binds tighter than ||, so this needs no screen plus either HUD glass blur
        // or Redstone mode with glass style.
        if (net.bravovan.velo.client.util.ClientCompat.currentScreen() == null
                && (net.bravovan.velo.client.hud.HudLook.glassBlur()
                    || net.bravovan.velo.client.redstone.RedstoneMode.active()
                        && net.bravovan.velo.client.gui.widget.VeloStyle.glass())) {
            // No screen open under glass: GlassPrefs scales a base of 9.
            cir.setReturnValue(net.bravovan.velo.client.gui.glass.GlassPrefs.blurRadius(9));
        } else if (net.bravovan.velo.client.util.ClientCompat.currentScreen()
                instanceof net.bravovan.velo.client.gui.drawer.VeloDrawerScreen drawer) {
            // The drawer supplies its own radius.
            cir.setReturnValue(drawer.blurRadius());
        } else if (net.bravovan.velo.client.gui.widget.VeloStyle.glass()
                && net.bravovan.velo.client.util.ClientCompat.currentScreen()
                    instanceof net.bravovan.velo.client.gui.window.VeloWindow) {
            // Velo windows under glass style use a base of 12.
            cir.setReturnValue(net.bravovan.velo.client.gui.glass.GlassPrefs.blurRadius(12));
        } else if (net.bravovan.velo.client.gui.widget.VeloStyle.glass()
                && net.bravovan.velo.client.util.ClientCompat.currentScreen()
                    instanceof net.minecraft.class_433) {
            // The pause screen (class_433) under glass style also uses 12.
            cir.setReturnValue(net.bravovan.velo.client.gui.glass.GlassPrefs.blurRadius(12));
        } else {
            // Outside glass style, the pause look's blur setting applies.
            int blur = net.bravovan.velo.client.gui.title.ScreenLook.pause().blur;
            // A negative blur means no override, so vanilla's value stays.
            if (blur >= 0 && net.bravovan.velo.client.util.ClientCompat.currentScreen() instanceof net.minecraft.class_433) {
                cir.setReturnValue(blur);
            }
        }
    }
}
