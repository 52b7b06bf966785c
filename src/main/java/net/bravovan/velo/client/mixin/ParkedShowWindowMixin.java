/*
 * Applies a client-only mixin to class_310 whose body declares no members, so it adds or changes
 * nothing.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Targeted by name string rather than class literal; it still needs a listing in the mixin config
 * to load.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_310")
public abstract class ParkedShowWindowMixin {
}
