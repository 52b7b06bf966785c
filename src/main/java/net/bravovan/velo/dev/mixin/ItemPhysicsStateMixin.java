/*
 * Adds a per-instance boolean to class_10039 and implements ItemPhysicsState over it, so code that
 * casts the object to that interface can read and set the flag.
 */
package net.bravovan.velo.dev.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10039;
import net.bravovan.velo.dev.tweaks.ItemPhysicsState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Stores the grounded flag directly on the target object.
@Environment(EnvType.CLIENT)
@Mixin(class_10039.class)
public abstract class ItemPhysicsStateMixin implements ItemPhysicsState {

    @Unique private boolean velo$grounded;

    @Override
    public boolean velo$grounded() {
        return this.velo$grounded;
    }

    @Override
    public void velo$setGrounded(boolean grounded) {
        this.velo$grounded = grounded;
    }
}
