/*
 * Runs after the game has handled an entity-status packet. It looks the entity up in the client
 * world and passes the entity's id and the status code on. TotemPopTracker gets every code, and
 * EnemyTracker hears only of code 35.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.bravovan.velo.client.pvp.EnemyTracker;
import net.bravovan.velo.client.pvp.TotemPopTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the entity-status packet (35: a totem pop, 3: a death) to the totem and enemy trackers. */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class TotemPopMixin {

    @Inject(method = "method_11148", at = @At("TAIL"), require = 0)
    private void velo$entityStatus(class_2663 packet, CallbackInfo ci) {
        class_1297 entity = packet.method_11469(class_310.method_1551().field_1687);
        // The entity is not in the client world, so no tracker is told.
        if (entity == null) return;
        TotemPopTracker.onEntityEvent(entity.method_5628(), packet.method_11470());
        if (packet.method_11470() == 35) EnemyTracker.onTotem(entity.method_5628());
    }
}
