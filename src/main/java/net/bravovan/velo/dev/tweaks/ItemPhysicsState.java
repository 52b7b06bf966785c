package net.bravovan.velo.dev.tweaks;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Per-item-entity flag: whether this item is resting on the ground.
 */
@Environment(EnvType.CLIENT)
public interface ItemPhysicsState {
    /**
     * The velo$ prefix keeps these names from clashing with other members of the entity class they
     * are added to.
     */
    boolean velo$grounded();

    void velo$setGrounded(boolean grounded);
}
