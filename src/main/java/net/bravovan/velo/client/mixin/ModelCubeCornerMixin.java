package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applies no changes to its target.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class ModelCubeCornerMixin {
}
