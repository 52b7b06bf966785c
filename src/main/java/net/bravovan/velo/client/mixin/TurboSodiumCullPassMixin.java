/*
 * Brackets each Sodium cull task with SodiumTreePool.beginPass at entry and endPass at return,
 * handing endPass the three trees held by the returned result. The trees are read reflectively, in
 * order, from the fields val$wideTree, val$regularTree and val$localTree of the result's runtime
 * class. endPass's last argument tells whether that read succeeded. The field handles are cached
 * in a volatile array and reused while the result class stays the same.
 */
package net.bravovan.velo.client.mixin;

import java.lang.reflect.Field;

import net.caffeinemc.mods.sodium.client.render.chunk.async.CullResult;
import net.bravovan.velo.client.modules.performance.SodiumTreePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.async.CullTask", remap = false)
public abstract class TurboSodiumCullPassMixin {
    private static volatile Field[] velo$fields;

    private static volatile boolean velo$noFields;

    @Inject(method = "runTask()Lnet/caffeinemc/mods/sodium/client/render/chunk/async/CullResult;",
            at = @At("HEAD"), require = 0)
    private void velo$passStart(CallbackInfoReturnable<CullResult> cir) {
        SodiumTreePool.beginPass();
    }

    @Inject(method = "runTask()Lnet/caffeinemc/mods/sodium/client/render/chunk/async/CullResult;",
            at = @At("RETURN"), require = 0)
    private void velo$passEnd(CallbackInfoReturnable<CullResult> cir) {
        CullResult result = cir.getReturnValue();
        // A null result still ends the pass, with no trees and a false flag.
        if (result == null) {
            SodiumTreePool.endPass(null, null, null, false);
            return;
        }
        Object[] trees = velo$trees(result);
        SodiumTreePool.endPass(
                trees == null ? null : trees[0],
                trees == null ? null : trees[1],
                trees == null ? null : trees[2],
                trees != null);
    }

    private static Object[] velo$trees(CullResult result) {
        if (velo$noFields) return null;
        try {
            Field[] fields = velo$fields;
            // The cache is rebuilt when the result's class differs from the class the cached
            // fields came from, because those fields cannot read an instance of another class.
            if (fields == null || fields[0].getDeclaringClass() != result.getClass()) {
                Class<?> c = result.getClass();
                fields = new Field[]{
                        c.getDeclaredField("val$wideTree"),
                        c.getDeclaredField("val$regularTree"),
                        c.getDeclaredField("val$localTree")};
                for (Field f : fields) f.setAccessible(true);
                velo$fields = fields;
            }
            return new Object[]{fields[0].get(result), fields[1].get(result), fields[2].get(result)};
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure turns reflection off for the rest of the run, so every later pass
            // reports no trees.
            velo$noFields = true;
            return null;
        }
    }
}
