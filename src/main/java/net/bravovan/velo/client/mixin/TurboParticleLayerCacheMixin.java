/*
 * Caches the per-layer storage lookup inside the particle render state's add method, so
 * consecutive particles of the same layer skip the map's computeIfAbsent. The wrapper remembers
 * the last layer and the storage the map returned for it, and clear drops both so storage from
 * before a clear is never handed out after it. Setting the system property velo.particleReuse to
 * false turns off the shortcut, though entries are still recorded.
 */
package net.bravovan.velo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(QuadParticleRenderState.class)
public abstract class TurboParticleLayerCacheMixin {
    @Unique
    private static final boolean ON = !"false".equals(System.getProperty("velo.particleReuse"));

    @Unique private Object velo$lastLayer;
    @Unique private Object velo$lastStorage;

    @WrapOperation(method = "add", at = @At(value = "INVOKE",
            target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;"),
            require = 0)
    private Object velo$lastLayerStorage(Map<Object, Object> map, Object layer,
                                         Function<Object, Object> create,
                                         Operation<Object> original) {
        // Layers are compared by identity, and a hit also needs a non-null stored result, so a
        // null from the map is never served from the cache.
        if (ON && layer == velo$lastLayer && velo$lastStorage != null) {
            return velo$lastStorage;
        }
        Object storage = original.call(map, layer, create);
        velo$lastLayer = layer;
        velo$lastStorage = storage;
        return storage;
    }

    @Inject(method = "clear", at = @At("HEAD"), require = 0)
    private void velo$forgetLayer(CallbackInfo ci) {
        velo$lastLayer = null;
        velo$lastStorage = null;
    }
}
