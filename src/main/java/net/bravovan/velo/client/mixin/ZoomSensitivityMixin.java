/*
 * Rewrites the first two double arguments of class_1297.method_5872 at its head. Each one goes
 * through ZoomModule.look, with axis 0 or 1, only when the instance is the same object as
 * class_310.method_1551().field_1724.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.bravovan.velo.client.modules.qol.ZoomModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the local player's look deltas through ZoomModule; other entities
 * keep their input unchanged.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class ZoomSensitivityMixin {
    /**
     * With require = 0, a missing injection point raises no error and the arguments simply stay
     * unchanged.
     */
    @ModifyVariable(method = "method_5872", at = @At("HEAD"), ordinal = 0, argsOnly = true, require = 0)
    private double velo$zoomX(double dx) {
        return (Object) this == class_310.method_1551().field_1724 ? ZoomModule.look(0, dx) : dx;
    }

    @ModifyVariable(method = "method_5872", at = @At("HEAD"), ordinal = 1, argsOnly = true, require = 0)
    private double velo$zoomY(double dy) {
        return (Object) this == class_310.method_1551().field_1724 ? ZoomModule.look(1, dy) : dy;
    }
}
