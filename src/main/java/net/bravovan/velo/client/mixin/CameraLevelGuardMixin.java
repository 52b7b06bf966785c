/*
 * Targets class_310 by name but declares no members, so applying it leaves that class unchanged.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_310")
public abstract class CameraLevelGuardMixin {
}
