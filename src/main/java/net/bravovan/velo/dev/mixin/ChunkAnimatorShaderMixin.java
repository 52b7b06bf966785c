package net.bravovan.velo.dev.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.bravovan.velo.dev.tweaks.ChunkAnimatorModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Patches Sodium's shader sources as they are loaded. Only sources in the
// "sodium" namespace are touched; @Pseudo keeps this harmless when Sodium
// is absent.
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gl/shader/ShaderLoader", remap = false)
public abstract class ChunkAnimatorShaderMixin {

    /**
     * Static because the target method is static; the extra parameter is the captured resource
     * name.
     */
    @ModifyReturnValue(method = "getShaderSource", at = @At("RETURN"), require = 0, remap = false)
    private static String velo$patch(String source, class_2960 name) {
        // Null sources and non-sodium namespaces pass through unchanged.
        if (source == null || !"sodium".equals(name.method_12836())) {
            return source;
        }
        return ChunkAnimatorModule.patch(name.method_12832(), source);
    }
}
