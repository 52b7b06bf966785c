/*
 * Accessor exposing class_337's private boss-bar map, keyed by UUID, to other client code.
 */
package net.bravovan.velo.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the vanilla boss-bar map. */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public interface BossBarHudAccessor {
    /**
     * The wildcard value type lets callers read entries but not insert them.
     */
    @Accessor("field_2060")
    Map<UUID, ?> velo$bars();
}
