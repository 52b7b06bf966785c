package net.bravovan.velo.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every entity a slot for the last name prepared for it, so an
 * unchanged name need not be prepared again.
 *
 * <p>The field is an Object so this class needs no renderer types.
 */
@Mixin(net.minecraft.world.entity.Entity.class)
public abstract class TurboEntityNameMemoMixin
    implements net.bravovan.velo.client.util.StableName {

    /**
     * Holds no type of its own; callers cast it back.
     */
    @Unique private Object velo$lastName;

    @Override
    public Object velo$lastName() {
        return this.velo$lastName;
    }

    @Override
    public void velo$lastName(final Object name) {
        this.velo$lastName = name;
    }
}
