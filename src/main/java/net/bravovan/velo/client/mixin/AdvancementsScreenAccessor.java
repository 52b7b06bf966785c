package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;
import net.minecraft.class_457;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the screen the advancements screen was opened from. */
@Environment(EnvType.CLIENT)
@Mixin(class_457.class)
public interface AdvancementsScreenAccessor {

    // This screen's parent.
    @Accessor("field_49531")
    class_437 velo$parent();
}
