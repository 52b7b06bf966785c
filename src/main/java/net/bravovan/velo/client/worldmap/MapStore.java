package net.bravovan.velo.client.worldmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * The map of one world and dimension: the regions in memory and their files under
 * {@code <gameDir>/velo/worldmap/<world>/<dimension>/r.<x>.<z>.bin}. The chunks around the player
 * are recorded as they are seen.
 */
@Environment(EnvType.CLIENT)
final class MapStore {
    /** Chunks recorded around the player's chunk, each way. */
    private static final int RADIUS = 2;
    /**
     * Ticks between recording passes. SAVE_EVERY is only tested on recording ticks, so it must
     * stay a multiple of RECORD_EVERY (600 = every 30th pass).
     */
    private static final int RECORD_EVERY = 20;
    private static final int SAVE_EVERY = 600;

    private static MapStore current;
    private static int ticks;

    final Path dir;
    private final Map<Long, MapRegion> regions = new ConcurrentHashMap<>();

    MapStore(Path dir) {
        this.dir = dir;
    }

    /** The store of the world and dimension the player is in, or null outside a world. */
    static MapStore current() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return null;
        }
        String world = ClientCompat.isSingleplayer() ? ClientCompat.singleplayerWorldName()
                : ClientCompat.currentServerAddress();
        Path dir = FabricLoader.getInstance().getGameDir().resolve("velo").resolve("worldmap")
                .resolve(safe(world)).resolve(safe(ClientCompat.dimensionId()));
        // A new world or dimension gives a new folder. The old store is saved before it is
        // dropped, so its dirty regions reach disk.
        if (current == null || !current.dir.equals(dir)) {
            if (current != null) {
                current.save();
            }
            current = new MapStore(dir);
        }
        return current;
    }

    private static String safe(String name) {
        // Null or blank becomes "unknown". Any character outside letters, digits, '.', '_' and '-'
        // becomes '_', so the ':' in "host:25565" is made legal in a folder name.
        return name == null || name.isBlank() ? "unknown" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Records the chunks around the player now and then and writes changed regions to disk. */
    static void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        ticks++;
        if (ticks % RECORD_EVERY != 0) {
            return;
        }
        MapStore store = current();
        // The floor comes before the shift so a negative position lands in the right chunk: x =
        // -0.5 gives block -1, chunk -1.
        int cx = (int) Math.floor(client.field_1724.method_23317()) >> 4;
        int cz = (int) Math.floor(client.field_1724.method_23321()) >> 4;
        // RADIUS 2 covers a 5x5 square, 25 chunks per pass.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                store.record(client.field_1687, cx + dx, cz + dz);
            }
        }
        if (ticks % SAVE_EVERY == 0) {
            store.save();
        }
    }

    /** Samples the top colour of every column of a chunk into its region. */
    void record(class_1937 world, int chunkX, int chunkZ) {
        // The arithmetic shift floors, so chunk -1 is in region -1, not 0.
        MapRegion region = region(chunkX >> 4, chunkZ >> 4);
        boolean changed = false;
        int bottom = world.method_31607();
        for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) {
            for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
                int color = 0;
                // Blocks without a map colour (air, glass) are looked through.
                for (int y = world.method_8624(class_2902.class_2903.field_13197, x, z) - 1; y >= bottom && color == 0; y--) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(pos);
                    int rgb = state.method_26205(world, pos).field_16011;
                    // rgb 0 counts as no colour and keeps the walk going down. Any other value
                    // gets full alpha in the top byte.
                    color = rgb == 0 ? 0 : 0xFF000000 | rgb;
                }
                // & 255 maps negative block coords into the region: x = -1 is column 255 of region
                // -1.
                int i = (z & 255) * MapLod.TILE + (x & 255);
                // A column that shows nothing keeps its old colour, so once seen a column never
                // goes back to 0.
                if (color != 0 && region.colors[i] != color) {
                    region.colors[i] = color;
                    changed = true;
                }
            }
        }
        if (changed) {
            // These change only when some column did, so an unchanged chunk causes no re-upload
            // and no write.
            region.version++;
            region.dirty = true;
        }
    }

    /** The region in memory, read from disk or started blank. */
    MapRegion region(int rx, int rz) {
        // The file is read inside computeIfAbsent, so two callers for the same key share one
        // region.
        return regions.computeIfAbsent(MapRegion.key(rx, rz), k -> {
            MapRegion read = readUncached(rx, rz);
            return read != null ? read : new MapRegion(rx, rz, new int[MapLod.TILE * MapLod.TILE]);
        });
    }

    /** The region in memory or on disk (kept in memory once read), or null when it was never seen. */
    MapRegion find(int rx, int rz) {
        MapRegion region = regions.get(MapRegion.key(rx, rz));
        if (region == null) {
            region = readUncached(rx, rz);
            if (region != null) {
                // The read happens outside the map, so another thread may have put the same region
                // meanwhile. putIfAbsent keeps whichever came first, so all callers share one
                // instance.
                MapRegion raced = regions.putIfAbsent(MapRegion.key(rx, rz), region);
                region = raced != null ? raced : region;
            }
        }
        return region;
    }

    Collection<MapRegion> loadedRegions() {
        return regions.values();
    }

    /** Keys of the regions that have a file. */
    Set<Long> regionsOnDisk() {
        Set<Long> out = new HashSet<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.forEach(f -> {
                String[] parts = f.getFileName().toString().split("\\.");
                // Names like "r.-3.5.bin" split into four parts. Ones whose middle parts don't
                // parse as ints are skipped.
                if (parts.length == 4 && parts[0].equals("r") && parts[3].equals("bin")) {
                    try {
                        out.add(MapRegion.key(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                    } catch (NumberFormatException ignored) {
                        // not a region file
                    }
                }
            });
        } catch (IOException e) {
            BravoVan.LOGGER.warn("Velo world map: couldn't list {}", dir, e);
        }
        return out;
    }

    /** Reads a region file without keeping it; null when there is none. */
    MapRegion readUncached(int rx, int rz) {
        Path file = file(rx, rz);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // A short or unreadable file counts as none, and region() then starts that region blank.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            int[] colors = new int[MapLod.TILE * MapLod.TILE];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = in.readInt();
            }
            return new MapRegion(rx, rz, colors);
        } catch (IOException e) {
            BravoVan.LOGGER.warn("Velo world map: couldn't read {}", file, e);
            return null;
        }
    }

    /** Writes every region changed since it was last written. */
    void save() {
        for (MapRegion region : regions.values()) {
            if (!region.dirty) {
                continue;
            }
            // Cleared before writing, so a change made during the write sets it again and is not
            // lost. A failed write sets it back too.
            region.dirty = false;
            Path file = file(region.rx, region.rz);
            try {
                Files.createDirectories(dir);
                try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
                    for (int c : region.colors) {
                        out.writeInt(c);
                    }
                }
            } catch (IOException e) {
                region.dirty = true;
                BravoVan.LOGGER.warn("Velo world map: couldn't write {}", file, e);
            }
        }
    }

    private Path file(int rx, int rz) {
        return dir.resolve("r." + rx + "." + rz + ".bin");
    }
}
