package net.bravovan.velo.client.crosshair;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.velo.config.VeloPaths;

/**
 * The crosshair library: each crosshair is a PNG plus its definition in {@code crosshairs/}
 * ({@code <id>.png}, {@code <id>.json}, and {@code <id>_hit.png} for a separate hit image), and the
 * equipped one's id in {@code config/crosshair-equip.json}. Pictures become textures on first use.
 */
@Environment(EnvType.CLIENT)
public final class CrosshairManager {

    /**
     * Shape of crosshair-equip.json; an id of "" stands for the vanilla crosshair.
     */
    private record Equip(String id) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Loaded textures by id + (hit ? "_hit" : ""); a null value marks a picture that failed to load. */
    private static final Map<String, class_2960> TEXTURES = new HashMap<>();
    /**
     * Stays null until the first library() call, then is only changed in place by importFromPng
     * and delete; it is never rebuilt, so later changes in the folder are not seen.
     */
    private static Map<String, CrosshairDefinition> library;
    private static String equipped;

    private CrosshairManager() {}

    static Path folder() {
        return VeloPaths.root().resolve("crosshairs");
    }

    /** Every crosshair by id, sorted by name. */
    public static synchronized Map<String, CrosshairDefinition> library() {
        if (library == null) {
            library = new LinkedHashMap<>();
            if (Files.isDirectory(folder())) {
                try (Stream<Path> files = Files.list(folder())) {
                    // Only .json files count, and a definition without an id is dropped. Two files
                    // with the same id leave the later one in name order.
                    files.filter(f -> f.getFileName().toString().endsWith(".json"))
                            .map(CrosshairManager::read)
                            .filter(d -> d != null && d.id() != null)
                            .sorted(Comparator.comparing(d -> d.name().toLowerCase(Locale.ROOT)))
                            .forEach(d -> library.put(d.id(), d));
                } catch (IOException e) {
                    // The library is already non-null here, so a failed listing is not retried.
                    BravoVan.LOGGER.warn("Couldn't list crosshairs", e);
                }
            }
        }
        return library;
    }

    private static CrosshairDefinition read(Path file) {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, CrosshairDefinition.class);
        } catch (IOException | RuntimeException e) {
            BravoVan.LOGGER.warn("Couldn't read crosshair {}", file, e);
            return null;
        }
    }

    /** The equipped crosshair; empty for the vanilla one. */
    public static synchronized Optional<CrosshairDefinition> equipped() {
        // Read from config only once. An id that is no longer in the library yields empty, as for
        // vanilla.
        if (equipped == null) equipped = ConfigManager.load("crosshair-equip", Equip.class, new Equip("")).id();
        return Optional.ofNullable(equipped == null ? null : library().get(equipped));
    }

    /** Equips a crosshair by id; null or an unknown id goes back to the vanilla one. */
    public static synchronized void equip(String id) {
        // An unknown id is stored as "", so the saved file never names a missing crosshair.
        equipped = id == null || !library().containsKey(id) ? "" : id;
        ConfigManager.save("crosshair-equip", new Equip(equipped));
    }

    /**
     * Adds a PNG to the library under that name; the canvas is the picture's larger side. The new
     * crosshair shows no hit frame of its own.
     */
    public static synchronized CrosshairDefinition importFromPng(String name, Path png) throws IOException {
        class_1011 picture;
        try (InputStream in = Files.newInputStream(png)) {
            picture = class_1011.method_4309(in);
        }
        // Only the size is needed, so the picture is closed straight away; a 15×9 PNG gets canvas
        // 15.
        int size = Math.max(picture.method_4307(), picture.method_4323());
        picture.close();
        // The id also names files and the texture path, so anything outside a-z, 0-9, _ and -
        // becomes "_": "My Cross!" gives "my_cross_".
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        String id = base;
        // Clashes are checked against the library only: "my_cross_" taken gives "my_cross__2",
        // then "my_cross__3".
        for (int n = 2; library().containsKey(id); n++) id = base + "_" + n;
        CrosshairDefinition def = new CrosshairDefinition(id, name, size, CrosshairDefinition.HitMode.NONE, Map.of());
        Files.createDirectories(folder());
        // If writing the JSON then throws, this PNG stays in the folder but the library is not
        // updated.
        Files.copy(png, folder().resolve(id + ".png"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (Writer out = Files.newBufferedWriter(folder().resolve(id + ".json"), StandardCharsets.UTF_8)) {
            GSON.toJson(def, out);
        }
        // Appended after the name-sorted entries, so it lists last until the next start.
        library().put(id, def);
        return def;
    }

    /** Removes a crosshair and its files; the vanilla one is equipped if it was on. */
    public static synchronized void delete(String id) {
        library().remove(id);
        // Each file is deleted on its own; one failure is logged and the others are still tried.
        for (String suffix : new String[] {".png", ".json", "_hit.png"}) {
            try {
                Files.deleteIfExists(folder().resolve(id + suffix));
            } catch (IOException e) {
                BravoVan.LOGGER.warn("Couldn't delete crosshair file {}{}", id, suffix, e);
            }
        }
        // Frees both cached textures and also drops null failure markers, so a crosshair imported
        // later under the same id loads fresh.
        for (boolean hit : new boolean[] {false, true}) {
            class_2960 texture = TEXTURES.remove(id + (hit ? "_hit" : ""));
            if (texture != null) class_310.method_1551().method_1531().method_4615(texture);
        }
        // equip(null) saves "" to the config; the lock is reentrant, so this nested call is fine.
        if (id.equals(equipped)) equip(null);
    }

    /**
     * The crosshair's texture, loaded on first use; for a hit, its hit image or its colour-swapped
     * picture. Null when the crosshair or its picture is missing.
     */
    public static synchronized class_2960 textureIdentifier(String id, boolean hit) {
        CrosshairDefinition def = library().get(id);
        if (def == null) return null;
        // A crosshair without a hit frame shows its normal picture on a hit.
        if (def.hitMode() == CrosshairDefinition.HitMode.NONE) hit = false;
        String key = id + (hit ? "_hit" : "");
        // containsKey tells "failed before" (null value) apart from "never tried", so a broken
        // picture is not re-read every frame.
        if (TEXTURES.containsKey(key)) return TEXTURES.get(key);
        class_2960 texture = null;
        // SEPARATE_IMAGE reads <id>_hit.png. COLOR_SWAP reads the normal PNG and recolours it.
        boolean separate = hit && def.hitMode() == CrosshairDefinition.HitMode.SEPARATE_IMAGE;
        try (InputStream in = Files.newInputStream(folder().resolve(id + (separate ? "_hit.png" : ".png")))) {
            class_1011 picture = class_1011.method_4309(in);
            if (hit && def.hitMode() == CrosshairDefinition.HitMode.COLOR_SWAP && def.colorSwap() != null) {
                for (int y = 0; y < picture.method_4323(); y++) {
                    for (int x = 0; x < picture.method_4307(); x++) {
                        // A key must equal the pixel's full 32-bit value, alpha included; only
                        // exact matches are swapped.
                        Integer to = def.colorSwap().get(picture.method_61940(x, y));
                        // Only opaque pixels are recoloured.
                        if (to != null && picture.method_61940(x, y) >>> 24 == 0xFF) picture.method_61941(x, y, to);
                    }
                }
            }
            // The key carries "_hit", so the normal and hit images get distinct identifiers.
            texture = class_2960.method_60655("velo-client", "crosshair/" + key);
            class_310.method_1551().method_1531().method_4616(texture, new class_1043(() -> "velo-crosshair", picture));
        } catch (IOException | RuntimeException e) {
            BravoVan.LOGGER.warn("Couldn't load crosshair picture {}", key, e);
        }
        // Stored even when null, to mark the failure for later calls.
        TEXTURES.put(key, texture);
        return texture;
    }
}
