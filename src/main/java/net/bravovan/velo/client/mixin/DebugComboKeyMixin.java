/*
 * Targets the client main class by name but declares no members, so changes nothing.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/client/Minecraft")
public abstract class DebugComboKeyMixin {
}
