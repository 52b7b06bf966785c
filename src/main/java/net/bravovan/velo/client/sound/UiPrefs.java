package net.bravovan.velo.client.sound;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.VeloPaths;

/**
 * The settings menu's interface toggles, kept in their own small file
 * ({@code interface.json}) in Velo's config directory.
 */
@Environment(EnvType.CLIENT)
public final class UiPrefs {
    /**
     * Pretty-printed so the file stays hand-editable; data() picks up edits by timestamp.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Environment(EnvType.CLIENT)
    private static final class Data {
        /**
         * Field defaults only apply to keys the file lacks, since Gson fills a new Data through
         * its no-arg constructor.
         */
        boolean sounds = true;
        boolean titleMusic = true;
        boolean guides = true;
    }

    private static Data data;
    /**
     * MIN_VALUE differs from every real stamp and from -1, so the first data() call always reads.
     */
    private static long readStamp = Long.MIN_VALUE;

    private UiPrefs() {}

    private static Path file() {
        return VeloPaths.config().resolve("interface.json");
    }

    private static Data data() {
        // Re-read when the file changes on disk rather than holding a stale
        // snapshot for the whole session.
        long stamp;
        try {
            // A missing file or a failed stat both become -1, so a deleted file drops back to
            // defaults on the next read.
            stamp = java.nio.file.Files.exists(file())
                    ? java.nio.file.Files.getLastModifiedTime(file()).toMillis() : -1L;
        } catch (Exception ignored) {
            stamp = -1L;
        }
        // Any change of stamp re-reads, even one to an older time.
        if (data == null || stamp != readStamp) {
            readStamp = stamp;
            Data read = null;
            try {
                // Gson returns null for an empty file, which also falls back to defaults.
                read = stamp >= 0
                        ? GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Data.class) : null;
            } catch (Exception ignored) {
                // Unreadable means the defaults, which is what a fresh file wants.
            }
            data = read != null ? read : new Data();
        }
        return data;
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(data), StandardCharsets.UTF_8);
            // Stores our own write's stamp so the next data() doesn't re-read what was just saved.
            readStamp = java.nio.file.Files.getLastModifiedTime(file()).toMillis();
        } catch (Exception ignored) {
            // Losing a toggle is not worth surfacing.
        }
    }

    public static boolean sounds() { return data().sounds; }
    /**
     * Each setter writes the whole file straight away; a failed save keeps the value in memory
     * until the file's stamp changes.
     */
    public static void setSounds(boolean on) { data().sounds = on; save(); }

    public static boolean titleMusic() { return data().titleMusic; }
    public static void setTitleMusic(boolean on) { data().titleMusic = on; save(); }

    public static boolean guides() { return data().guides; }
    public static void setGuides(boolean on) { data().guides = on; save(); }
}
