package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

// Empty mixin on the client class; it adds nothing.
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/client/Minecraft")
public abstract class InputKeyRangeMixin
{
}
