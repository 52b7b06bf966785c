package net.bravovan.velo.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.modules.performance.TntOptimizerModule;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turbo saves the finished block state model the first time it is resolved
 * for a state and display context, then gives back that saved copy next time
 * instead of resolving it again.
 */
@Mixin(BlockModelResolver.class)
public abstract class TurboBlockModelCacheMixin {
    /** Master switch. {@code -Dvelo.blockModelMemo=false} turns the memo off. */
    @Unique private static final boolean ON = !"false".equals(System.getProperty("velo.blockModelMemo"));
    /** Cap on stored entries — once reached, new state x context pairs are
     *  simply not cached. */
    @Unique private static final int MAX_ENTRIES = 512;

    /**
     * Read on every update to detect a resource reload; the memo is tied to whichever block model
     * set this returns.
     */
    @Shadow @Final private ModelManager modelManager;

    /**
     * Keyed by identity: block states and display contexts are compared by reference, so a pair is
     * only found again for the very same objects.
     */
    @Unique private final IdentityHashMap<BlockState, IdentityHashMap<BlockDisplayContext, Object[]>> velo$memo = new IdentityHashMap<>();
    /** The baked model set the memo belongs to — a resource reload swaps it,
     *  and every stored model is stale then (the cache warms itself again). */
    @Unique private Object velo$modelSet;
    /**
     * Counts stored entries across all states; it only resets when the model set changes, so the
     * cap of 512 holds until the next reload.
     */
    @Unique private int velo$entries;
    /**
     * Set by the HEAD hook and consumed by the RETURN hook of the same call, so only a miss that
     * ran the vanilla path is recorded.
     */
    @Unique private boolean velo$recording;

    // The HEAD callback is cancelled only once the memo has fully refilled
    // this instance; otherwise the vanilla path runs.
    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void velo$fromMemo(final BlockModelRenderState state, final BlockState block,
                               final BlockDisplayContext context, final CallbackInfo ci) {
        // Cleared first so a RETURN after an early exit or a replay never stores anything.
        this.velo$recording = false;
        // Memo only runs when enabled and either switch is on, and only on the render thread,
        // since the maps are not synchronized.
        if (!ON || !TntOptimizerModule.reuseModels() && !PerformanceBoostModule.turbo || !RenderSystem.isOnRenderThread()) return;
        final Object set = this.modelManager.getBlockModelSet();
        if (set != this.velo$modelSet) {
            // A new model set makes every stored entry stale, so the whole memo and its count are
            // dropped together.
            this.velo$memo.clear();
            this.velo$entries = 0;
            this.velo$modelSet = set;
        }
        final IdentityHashMap<BlockDisplayContext, Object[]> byContext = this.velo$memo.get(block);
        final Object[] entry = byContext == null ? null : byContext.get(context);
        if (entry == null) {
            // Record on a miss only while under the cap; at 512 entries new pairs keep using the
            // vanilla path uncached.
            this.velo$recording = this.velo$entries < MAX_ENTRIES;
            return;
        }

        // Refill the same instance, copying the stored part list into a fresh
        // list so the stored one is never handed out.
        state.clear();
        // The accessor cast works because the accessor interface is mixed into the render state
        // class.
        final TurboBlockModelStateAccessor accessor = (TurboBlockModelStateAccessor) state;
        final List<BlockStateModelPart> parts = (List<BlockStateModelPart>) entry[0];
        accessor.velo$setModelParts(parts == null ? null : new ArrayList<>(parts));
        accessor.velo$setTransformation((Matrix4fc) entry[1]);
        accessor.velo$setRenderType((RenderType) entry[2]);
        accessor.velo$setSpecialRenderer((SpecialModelRenderer<?>) entry[3]);
        accessor.velo$setSpecialTransformation((Matrix4fc) entry[4]);
        // Relies on clear() having emptied the tint list; otherwise stored layers would be
        // appended to old ones.
        state.tintLayers().addAll((IntList) entry[5]);
        state.blockLightCoords = (Integer) entry[6];
        // The callback is not cancelled here, so vanilla update runs and overwrites the partly
        // refilled state.
        if (entry[7] != null && !velo$setMesh(state, entry[7])) return; // mesh refused -> rebuild normally
        // Only reached once every field, and the mesh if any, is restored.
        ci.cancel();
    }

    @Inject(method = "update", at = @At("RETURN"))
    private void velo$toMemo(final BlockModelRenderState state, final BlockState block,
                             final BlockDisplayContext context, final CallbackInfo ci) {
        // Only pairs flagged by the HEAD hook on this same call are stored.
        if (!this.velo$recording) return;
        this.velo$recording = false;
        // A non-empty Fabric mesh must be copied to be stored; the mesh field
        // is found by TYPE, never by name. If it cannot be found or copied,
        // nothing is stored and the state keeps rendering through the vanilla path.
        Object meshCopy = null;
        if (velo$fabricMeshInUse(state)) {
            meshCopy = velo$copyMesh(state);
            // An uncopyable mesh means the entry is skipped, so this pair will miss again next
            // time.
            if (meshCopy == null) return;
        }
        final TurboBlockModelStateAccessor accessor = (TurboBlockModelStateAccessor) state;
        final List<BlockStateModelPart> parts = accessor.velo$modelParts();
        // Slot order must match the reads in the HEAD hook: parts, transform, render type, special
        // renderer, special transform, tints, light, mesh.
        final Object[] entry = {
            parts == null ? null : List.copyOf(parts),
            accessor.velo$transformation(),
            accessor.velo$renderType(),
            accessor.velo$specialRenderer(),
            accessor.velo$specialTransformation(),
            new IntArrayList(state.tintLayers()),
            state.blockLightCoords,
            meshCopy
        };
        // A later store for the same pair replaces the entry but still increments the count.
        this.velo$memo.computeIfAbsent(block, k -> new IdentityHashMap<>()).put(context, entry);
        this.velo$entries++;
    }

    /**
     * Found once and shared by all instances; null means no mesh field was found.
     */
    @Unique private static java.lang.reflect.Field velo$meshField;
    @Unique private static boolean velo$meshLookedUp;

    /** Deep snapshot of the Fabric mesh (or null = refuse caching). Copies into
     *  a regular mesh and verifies the size. */
    @Unique
    private static Object velo$copyMesh(final BlockModelRenderState state) {
        final java.lang.reflect.Field field = velo$meshField;
        if (field == null) return null;
        try {
            // Any failure here refuses caching rather than storing a partial entry.
            final Object mesh = field.get(state);
            if (!(mesh instanceof net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView view)) return null;
            final net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh copy =
                net.fabricmc.fabric.api.client.renderer.v1.Renderer.get().mutableMesh();
            view.outputTo(copy.emitter());
            // Rejects the copy if quads were lost or the copy type cannot go back into the field,
            // so replay can assign it.
            return copy.size() == view.size() && field.getType().isInstance(copy) ? copy : null;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Attach a retained mesh to a state, by the discovered field (returns false
     *  when mesh support is absent — the caller refuses the replay). */
    @Unique
    private static boolean velo$setMesh(final BlockModelRenderState state, final Object mesh) {
        final java.lang.reflect.Field field = velo$meshField;
        if (field == null) return false;
        try {
            // Stores the shared copy itself; every replay of this entry gets the same mesh object.
            field.set(state, mesh);
            return true;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Does this state carry a non-empty mesh (looked up by TYPE, once).
     *  Unknown answers are "yes" — never cache and never replay geometry the
     *  cache cannot account for. */
    @Unique
    private static boolean velo$fabricMeshInUse(final BlockModelRenderState state) {
        // The field search runs only once; the result, found or not, is kept for the process.
        if (!velo$meshLookedUp) {
            velo$meshLookedUp = true;
            try {
                for (java.lang.reflect.Field f : net.minecraft.client.renderer.block.BlockModelRenderState.class.getDeclaredFields()) {
                    // The first declared field whose type is a MeshView is taken.
                    if (net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        velo$meshField = f;
                        break;
                    }
                }
            } catch (final RuntimeException e) {
                velo$meshField = null; // no mesh support visible -> refuse replays
            }
        }
        final java.lang.reflect.Field field = velo$meshField;
        // With no mesh field known, answer yes so the entry is never stored.
        if (field == null) return true;
        try {
            final Object mesh = field.get(state);
            // A null or empty mesh counts as unused, so the entry is stored with a null mesh slot.
            return mesh != null && ((net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView) mesh).size() > 0;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return true; // unverifiable = refuse replays
        }
    }
}
