/*
 * Targets the world renderer class but declares no members or injections, so it adds nothing.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class SectionMeshSlotsMixin {
}
