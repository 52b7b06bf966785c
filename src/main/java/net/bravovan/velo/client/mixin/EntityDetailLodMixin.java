/*
 * Client-only mixin on class_310 that declares no fields, methods or injections.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT) @Mixin(net.minecraft.class_310.class) public abstract class EntityDetailLodMixin {}
