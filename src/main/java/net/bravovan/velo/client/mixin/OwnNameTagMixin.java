/*
 * Lets the player see their own name tag in first person when OwnNameTagModule is active. The hook
 * runs after class_922.method_4055 has decided whether to draw a tag. It only ever turns a false
 * result into true, and only for the local player when several conditions hold.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.modules.qol.OwnNameTagModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_922.class)
public abstract class OwnNameTagMixin {

    /**
     * Runs at RETURN so vanilla's decision is already made; cancellable allows replacing the
     * boolean.
     */
    @Inject(method = "method_4055(Lnet/minecraft/class_1309;D)Z", at = @At("RETURN"),
            cancellable = true)
    private void velo$ownTag(net.minecraft.class_1309 entity, double distance,
                             CallbackInfoReturnable<Boolean> cir) {
        // A tag vanilla already shows is left alone, and nothing changes while the module is off.
        if (cir.getReturnValueZ() || !OwnNameTagModule.active()) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Applies only when the entity is both the client's player (field_1724) and the one
        // returned by method_1560.
        if (entity != mc.field_1724 || mc.method_1560() != entity) return;
        if (mc.field_1690.method_31044().method_31034()) return; // not in first person
        if (!net.minecraft.class_310.method_1498()) return;      // HUD hidden
        if (entity.method_5767() || entity.method_5782()) return; // invisible / has passengers
        // Every check has passed, so the own tag is forced on.
        cir.setReturnValue(true);
    }
}
