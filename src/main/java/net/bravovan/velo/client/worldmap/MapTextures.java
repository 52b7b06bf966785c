package net.bravovan.velo.client.worldmap;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The region colour table and the full-size (level 0) region textures; zoomed-out levels are folded
 * from these by {@link MapLod}.
 */
@Environment(EnvType.CLIENT)
final class MapTextures {
    @Environment(EnvType.CLIENT)
    enum Style {
        /** The colour of the topmost block of each column. */
        SURFACE
    }

    @Environment(EnvType.CLIENT)
    private record Uploaded(class_2960 id, int version) {
    }

    private static final Map<String, Uploaded> REGIONS = new HashMap<>();
    private static int counter;
    private static Path dir;

    private MapTextures() {
    }

    /** Colour of one column of a region (0 = never seen). */
    static int color(MapStore store, MapRegion region, Style style, int x, int z) {
        // Same z * TILE + x layout that MapStore.record writes; store and style do not change the
        // result.
        return region.colors[z * MapLod.TILE + x];
    }

    /** The region's texture, uploaded again when the region changed since the last upload. */
    static class_2960 region(MapStore store, MapRegion region, Style style) {
        // Moving to another folder gives up every uploaded id and clears the table, so textures of
        // only one folder are kept at a time.
        if (!Objects.equals(dir, store.dir)) {
            for (Uploaded old : REGIONS.values()) {
                class_310.method_1551().method_1531().method_4615(old.id);
            }
            REGIONS.clear();
            dir = store.dir;
        }
        String key = store.dir + "|" + style + "|" + MapRegion.key(region.rx, region.rz);
        Uploaded up = REGIONS.get(key);
        // The upload is reused while the region's version matches the one it was built from.
        if (up != null && up.version == region.version) {
            return up.id;
        }
        class_1011 image = new class_1011(MapLod.TILE, MapLod.TILE, true);
        for (int z = 0; z < MapLod.TILE; z++) {
            for (int x = 0; x < MapLod.TILE; x++) {
                image.method_61941(x, z, color(store, region, style, x, z));
            }
        }
        // The old id is given up only after the new image is built.
        if (up != null) {
            class_310.method_1551().method_1531().method_4615(up.id);
        }
        // counter never resets, so each upload gets a fresh id rather than the one just given up.
        class_2960 id = class_2960.method_60655("velo-client", "worldmap_region_" + (counter++));
        class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "velo world map", image));
        REGIONS.put(key, new Uploaded(id, region.version));
        return id;
    }
}
