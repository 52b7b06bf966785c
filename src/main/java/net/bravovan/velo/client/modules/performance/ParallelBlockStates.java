package net.bravovan.velo.client.modules.performance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2680;
import net.bravovan.velo.BravoVan;

import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Parallel initialisation of the block state caches. While armed, states are collected instead of
 * having their caches computed; {@link #flush()} then computes them on a thread pool, or one by one
 * when the machine has a single spare core, when turned off, or when a mixin not known to be safe
 * touches the block state classes.
 */
@Environment(EnvType.CLIENT)
public final class ParallelBlockStates {
    public static final Object FERRITE_LOCK = new Object();

    /**
     * Mixin packages whose changes to the block state classes are treated as safe for parallel
     * cache initialisation.
     */
    private static final List<String> SAFE_MIXIN_PREFIXES = List.of(
            "malte0811.ferritecore.",
            "net.bravovan.",
            "net.fabricmc.fabric.",
            "net.caffeinemc.mods.lithium.mixin.util.block_tracking.",
            "net.caffeinemc.mods.lithium.mixin.ai.pathing.");

    private ParallelBlockStates() {}

    private static final boolean OFF = Boolean.getBoolean("velo.noParallelBlockStates");
    private static volatile boolean armed;
    private static List<Object> deferred;

    public static void arm() {
        // The list is created before the volatile flag is set, so a caller that sees armed also
        // sees the list.
        deferred = new ArrayList<>(32768);
        armed = true;
    }

    /**
     * true means the state was queued for {@link #flush()}, false means: the caller computes its
     * cache right away.
     */
    public static boolean defer(Object state) {
        if (!armed) return false;
        // deferred is a plain ArrayList, so calls to defer must not run concurrently with each
        // other.
        deferred.add(state);
        return true;
    }

    public static void flush() {
        if (!armed) return;
        // Disarming first makes states created from now on compute their caches directly.
        armed = false;
        List<Object> states = deferred;
        deferred = null;
        if (states == null || states.isEmpty()) return;

        long start = System.nanoTime();
        // With 8 cores this gives 7 threads, with 16 cores the limit of 12, and with 2 cores it
        // gives 1, which means one by one.
        int threads = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 12));
        String unsafe = OFF ? "turned off"
                : threads > 1 ? unsafeMixin() : "one core";
        String how;
        if (unsafe == null) {
            ForkJoinPool pool = new ForkJoinPool(threads);
            try {
                // After 60 s or any failure, every state is computed again one by one, including
                // the ones already finished.
                pool.submit(() -> states.parallelStream().forEach(ParallelBlockStates::init)).get(60, TimeUnit.SECONDS);
                how = "on " + threads + " threads";
            } catch (Throwable t) {
                BravoVan.LOGGER.warn("[Velo] parallel block state caches failed - computing them one by one", t);
                states.forEach(ParallelBlockStates::init);
                how = "one by one after an error";
            } finally {
                // shutdownNow also interrupts workers that are still running after a timeout.
                pool.shutdownNow();
            }
        } else {
            states.forEach(ParallelBlockStates::init);
            how = "one by one (" + unsafe + ")";
        }
        BravoVan.LOGGER.info("[Velo] block state caches: {} states in {} ms, {}",
                states.size(), (System.nanoTime() - start) / 1_000_000, how);
    }

    /**
     * Computes the cache of one block state.
     */
    private static void init(Object state) {
        ((class_2680) state).method_26200();
    }

    /**
     * null means: safe, go ahead. Otherwise the reason to compute the caches one by one, such as the
     * first mixin applied to a block state class that is not under a safe prefix.
     */
    private static String unsafeMixin() {
        try {
            var resolver = FabricLoader.getInstance().getMappingResolver();
            var classes = Stream.of(
                    "net.minecraft.class_4970$class_4971",          // AbstractBlockState
                    "net.minecraft.class_4970$class_4971$class_3752", // AbstractBlockState.Cache
                    "net.minecraft.class_2680")                      // BlockState
                    .map(c -> resolver.mapClassName("intermediary", c).replace('.', '/'))
                    .toList();
            for (String cls : classes) {
                ClassInfo info = ClassInfo.forName(cls);
                // A class Mixin has no info on is skipped, and so counts as safe.
                if (info == null) continue;
                for (IMixinInfo mixin : info.getAppliedMixins()) {
                    String name = mixin.getClassName();
                    // One mixin outside the safe prefixes is enough to force computing one by one.
                    if (SAFE_MIXIN_PREFIXES.stream().noneMatch(name::startsWith)) return "mixin " + name;
                }
            }
            return null;
        } catch (Throwable t) {
            return "mixin check failed: " + t;
        }
    }
}
