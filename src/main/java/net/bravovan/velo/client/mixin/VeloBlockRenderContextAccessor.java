/*
 * Gives mixin code read access to the block state field of Sodium's block render context; @Pseudo
 * lets the mixin load even when that class is absent.
 */
package net.bravovan.velo.client.mixin;

import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(value = AbstractBlockRenderContext.class, remap = false)
public interface VeloBlockRenderContextAccessor {
    @Accessor(value = "state", remap = false)
    BlockState velo$state();
}
