package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1542;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Past the item-detail distance, a client-side item entity only ticks every 3rd tick; the other
 * ticks are cancelled. Nearer items tick as vanilla.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1542.class)
public abstract class TurboFarmItemTickMixin {

    /**
     * Runs at the head of the item's tick. Cancelling skips the whole vanilla tick for that item.
     */
    @Inject(method = "method_5773", at = @At("HEAD"), cancellable = true)
    private void velo$fewerTicksFarAway(CallbackInfo ci) {
        class_1542 self = (class_1542) (Object) this;
        // Leaves item ticks alone outside client worlds and when item-farm mode is off.
        if (!self.method_73183().method_8608() || !AntiFarmLagModule.itemFarm()) return; // client worlds only
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        // Items at or within the detail distance tick every time. The comparison uses squared
        // distance to the player.
        if (self.method_5858(player) <= AntiFarmLagModule.itemDetailDistanceSq()) return;
        // Adding the entity id spreads far items across the three phases, so roughly a third of
        // them tick on each game tick.
        if (((self.method_73183().method_75260() + self.method_5628()) % 3L) != 0L) {
            // Keep the interpolation start at the current position, then skip the tick
            self.field_6014 = self.method_23317();
            // Without these copies, rendering would interpolate from a stale previous position.
            self.field_6036 = self.method_23318();
            self.field_5969 = self.method_23321();
            ci.cancel();
        }
    }
}
