/*
 * Provides a generated setter for the client's session field, letting other code swap the session
 * object the client holds.
 */
package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_320;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Replaces the client's final session field at runtime. */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public interface SessionAccessorMixin {
    @Mutable
    @Accessor("field_1726")
    void velo$setSession(class_320 session);
}
