/*
 * Exposes a setter for class_634's world field (field_3699) so other code can swap the handler's
 * class_638.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the handler's world field be replaced. */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_634.class)
public interface QueueHandlerAccessorMixin {
    @Mutable
    @Accessor("field_3699")
    void velo$setWorld(net.minecraft.class_638 world);
}
