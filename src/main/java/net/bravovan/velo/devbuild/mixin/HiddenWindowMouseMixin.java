/*
 * Applies to class_310 on the client only, and adds no fields, methods or injections.
 */
package net.bravovan.velo.devbuild.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class HiddenWindowMouseMixin {
}
