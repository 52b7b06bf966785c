/*
 * Keeps a saved set of chunk keys the player has stood in, driven by a tick handler the
 * constructor registers. The set is read from VisitedChunkStore the first time the module is
 * enabled and grows each tick the player crosses into a chunk not seen before. It is written back
 * only while the dirty flag is set: when method_8510 of the world is a multiple of 1200, on
 * disable, and after the forget button clears it. isRunning lets other code ask whether the module
 * exists and is enabled.
 */
package net.bravovan.velo.client.modules.servertools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Times every chunk the server sends while on (the chunk-packet mixin records each load with the
 * util tracker) and keeps the set of chunks you have stood in, saved across sessions, so first
 * visits can be told from returns.
 */
@Environment(EnvType.CLIENT)
public final class ChunkLoadProfilerModule extends AbstractModule implements Configurable {
    private static volatile ChunkLoadProfilerModule instance;

    private Set<String> visited = new HashSet<>();
    private boolean loaded;
    private boolean dirty;
    private String lastKey;

    public ChunkLoadProfilerModule() {
        super("chunk-load-profiler", "Chunk Load Profiler", "Measures how long each chunk from the server takes to load, and remembers where you have been.",
                ModuleCategory.SERVER_TOOLS, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    public static boolean isRunning() {
        ChunkLoadProfilerModule m = instance;
        return m != null && m.isEnabled();
    }

    @Override
    public void onEnable() {
        // The loaded flag limits the disk read to the first enable, so re-enabling keeps the
        // in-memory set, including unsaved additions, instead of replacing it.
        if (!loaded) {
            visited = VisitedChunkStore.load();
            loaded = true;
        }
    }

    @Override
    public void onDisable() {
        save();
    }

    /** The player's chunk, as "dimension:x:z", joins the visited set; saved every minute. */
    private void tick(class_310 client) {
        class_746 player = client.field_1724;
        if (!isEnabled() || player == null || client.field_1687 == null) return;
        // Flooring and then shifting right by 4 divides by 16, rounding down, so a coordinate of
        // -0.5 lands in chunk -1 and 17.0 lands in chunk 1.
        String key = client.field_1687.method_27983().method_29177() + ":"
                + ((int) Math.floor(player.method_23317()) >> 4) + ":" + ((int) Math.floor(player.method_23321()) >> 4);
        // Comparing with lastKey skips the set while the player stays put; add returns false for a
        // known chunk, so only a new chunk sets dirty.
        if (!key.equals(lastKey)) {
            lastKey = key;
            dirty |= visited.add(key);
        }
        if (dirty && client.field_1687.method_8510() % 1200 == 0) save();
    }

    private void save() {
        if (!dirty) return;
        VisitedChunkStore.save(visited);
        dirty = false;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.HeaderField(visited.size() + " chunks visited"),
                new ConfigField.ActionButtonField("Forget Visited Chunks", () -> {
                    visited.clear();
                    lastKey = null;
                    dirty = true;
                    // Dirty is forced so that save writes the now-empty set even when nothing new
                    // was visited.
                    save();
                }));
    }
}
