/*
 * Targets class_310 on the client only but declares no injections, so applying it changes no
 * behavior.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class XpLevelColorMixin {

}
