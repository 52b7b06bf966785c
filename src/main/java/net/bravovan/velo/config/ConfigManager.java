package net.bravovan.velo.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import net.bravovan.velo.BravoVan;

/** Settings as JSON files, {@code <id>.json} in the config folder; the cosmetic equip files are per account. */
public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigManager() {}

    static Path file(String id) {
        String name = id + ".json";
        // Only ids starting "cosmetics-" go to the signed-in account's folder; the rest are
        // shared.
        return id.startsWith("cosmetics-") ? VeloPaths.accountConfig(name) : VeloPaths.config().resolve(name);
    }

    /** The saved value, or the fallback when there is none or it does not parse. */
    public static <T> T load(String id, Class<T> type, T fallback) {
        Path file = file(id);
        if (!Files.isRegularFile(file)) return fallback;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Bad JSON throws a RuntimeException, caught below. The fallback is returned and the
            // file is left as it is.
            T value = GSON.fromJson(in, type);
            // Gson gives null for an empty file, which also yields the fallback.
            return value != null ? value : fallback;
        } catch (IOException | RuntimeException e) {
            BravoVan.LOGGER.warn("Couldn't read {}", file, e);
            return fallback;
        }
    }

    /** Writes through a temp file, so a crash never leaves half a file. */
    public static void save(String id, Object value) {
        Path file = file(id);
        try {
            Files.createDirectories(file.getParent());
            // The temp name is the file name plus ".tmp", e.g. "waypoints-v2.json.tmp".
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(value, out);
            }
            // Errors are logged, not thrown, so callers carry on with their in-memory value.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            BravoVan.LOGGER.warn("Couldn't save {}", file, e);
        }
    }
}
