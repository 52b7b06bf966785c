package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@code Connection} that backs a client common packet listener.
 */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_8673.class)
public interface CommonListenerConnectionAccessor {
    /**
     * The name must match the target's field exactly, or the accessor fails to apply.
     */
    @Accessor("field_45589")
    net.minecraft.class_2535 velo$connection();
}
