/*
 * Decides at the head of each class_339 draw call whether the vanilla body runs: three checks are
 * tried in order, and the first that returns true cancels the draw.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.bravovan.velo.client.gui.servers.VeloSkin;
import net.bravovan.velo.client.gui.title.PauseMenu;
import net.bravovan.velo.client.gui.title.TitleMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the vanilla widget draw for widgets that the Velo menus paint
 * themselves or that {@link VeloSkin} has already painted.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_339.class)
public abstract class MenuWidgetDrawMixin {

    /**
     * With require = 0, a missing method_25394 drops the hook and every widget draws as vanilla.
     */
    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true, require = 0)
    private void velo$skipRestyled(class_332 context, int mouseX, int mouseY, float delta,
                                   CallbackInfo ci) {
        // Because || short-circuits, VeloSkin.paint gets the context and mouse position only when
        // neither menu claims the widget, so a widget a menu paints is never skinned.
        if (PauseMenu.paintsItself(this)
                || TitleMenu.paintsItself(this)
                || VeloSkin.paint(this, context, mouseX, mouseY)) ci.cancel();
    }
}
