/*
 * Invoker on the nested class_11980$class_11981 that lets other code call its method_74450 through
 * velo$handle.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_11980$class_11981")
public interface TurboPacketHandleInvoker {
    @Invoker("method_74450")
    void velo$handle();
}
