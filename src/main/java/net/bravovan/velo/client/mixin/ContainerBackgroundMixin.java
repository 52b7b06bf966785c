/*
 * Applies to the base screen class but adds no fields, methods or injections.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_437.class)
public abstract class ContainerBackgroundMixin {
}
