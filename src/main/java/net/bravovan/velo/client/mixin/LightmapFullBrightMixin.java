package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// No-op: a pseudo mixin on a target that does not exist, so it applies to nothing.
@Pseudo
@Mixin(targets = "net/veloclient/velo/client/mixin/NoLightmapExtractorBefore26")
@Environment(EnvType.CLIENT)
public abstract class LightmapFullBrightMixin
{
}
