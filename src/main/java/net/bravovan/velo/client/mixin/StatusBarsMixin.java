/*
 * Hooks the heads of the in-game HUD's hearts, armour and hunger drawing methods and hands their
 * arguments to the matching module. Each module's render returns a boolean: true skips the vanilla
 * bar, and false lets vanilla draw as usual. The hearts and hunger modules also receive the HUD
 * tick counter shadowed from the HUD.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.bravovan.velo.client.modules.hud.ArmorBarModule;
import net.bravovan.velo.client.modules.hud.HeartsModule;
import net.bravovan.velo.client.modules.hud.HungerModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the hearts, armour bar and hunger modules draw in place of the vanilla
 * HUD bars; the vanilla bar is cancelled only when the module drew.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class StatusBarsMixin {
    // HUD tick counter, passed on to the modules.
    @Shadow private int field_2042;

    /**
     * require = 0 on each hook means a missing target simply leaves that bar to vanilla.
     */
    @Inject(
        method = "method_37298",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void velo$hearts(
        class_332 context,
        class_1657 player,
        int x,
        int y,
        int lines,
        int regeneratingHeartIndex,
        float maxHealth,
        int lastHealth,
        int health,
        int absorption,
        boolean blinking,
        CallbackInfo ci
    ) {
        // All vanilla parameters are forwarded unchanged and in order, with the tick counter
        // appended last.
        if (HeartsModule.render(
            context, player, x, y, lines, regeneratingHeartIndex, maxHealth, lastHealth, health, absorption, blinking, field_2042
        )) {
            ci.cancel();
        }
    }

    /**
     * This hook is static because its target is static; for that reason it cannot read the
     * instance tick counter and passes none.
     */
    @Inject(
        method = "method_58478",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void velo$armor(class_332 context, class_1657 player, int y, int rows, int rowHeight, int x, CallbackInfo ci) {
        if (ArmorBarModule.render(context, player, y, rows, rowHeight, x)) {
            ci.cancel();
        }
    }

    @Inject(
        method = "method_58477",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void velo$food(class_332 context, class_1657 player, int top, int right, CallbackInfo ci) {
        // The top and right arguments are forwarded as received, together with the shared tick
        // counter.
        if (HungerModule.render(context, player, top, right, field_2042)) {
            ci.cancel();
        }
    }
}
