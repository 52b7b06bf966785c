/*
 * Keeps the server list's favourite addresses, collapsed section names and a one-time flag,
 * persisted as pretty-printed JSON. data() loads the file once and caches it in a static field.
 * Each toggle changes the cached sets and then rewrites the whole file through save(). Favourites
 * are matched by normalised address, while collapsed sections are matched by their exact name.
 */
package net.bravovan.velo.client.gui.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.VeloPaths;

/**
 * The server list's own preferences: a favourites set and collapsed section
 * headers, kept in a small JSON file in Velo's config directory.
 */
@Environment(EnvType.CLIENT)
public final class ServerPrefs {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first data() call, so every accessor reads through data() rather than this
     * field.
     */
    private static Data data;

    /** Stored form; {@code partnerAdded} records that the partner add was taken. */
    @Environment(EnvType.CLIENT)
    private static final class Data {
        Set<String> favourites = new LinkedHashSet<>();
        Set<String> collapsed = new LinkedHashSet<>();
        boolean partnerAdded;
    }

    private ServerPrefs() {
    }

    private static Path file() {
        return VeloPaths.config().resolve("velo-servers.json");
    }

    private static Data data() {
        if (data == null) {
            try {
                // A missing, unreadable or malformed file falls through to a fresh Data.
                data = Files.exists(file())
                        ? GSON.fromJson(Files.readString(file(),
                        StandardCharsets.UTF_8), Data.class) : null;
            } catch (Exception ignored) {
                data = null;
            }
            if (data == null) {
                data = new Data();
            }
            // A JSON null for either set would leave the field null, so both sets are replaced
            // with empty ones.
            if (data.favourites == null) {
                data.favourites = new LinkedHashSet<>();
            }
            if (data.collapsed == null) {
                data.collapsed = new LinkedHashSet<>();
            }
        }
        return data;
    }

    private static void save() {
        try {
            // Creates the config directory first so the write also works on a first run.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(data()),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Preferences are best-effort; a failed write is dropped.
        }
    }

    private static String key(String address) {
        // " Play.Example.COM " and "play.example.com" give the same key; a null address maps to
        // the empty key.
        return address == null ? "" : address.strip().toLowerCase(Locale.ROOT);
    }

    public static boolean favourite(String address) {
        return data().favourites.contains(key(address));
    }

    public static void toggleFavourite(String address) {
        String k = key(address);
        // remove returns false when the key is absent, so one call both removes a present key and
        // adds an absent one.
        if (!data().favourites.remove(k)) {
            data().favourites.add(k);
        }
        save();
    }

    public static boolean collapsed(String section) {
        return data().collapsed.contains(section);
    }

    public static void toggleCollapsed(String section) {
        if (!data().collapsed.remove(section)) {
            data().collapsed.add(section);
        }
        save();
    }

    /**
     * @return true only the first time, as recorded in the preferences file
     */
    public static boolean takePartnerAdd() {
        if (data().partnerAdded) {
            return false;
        }
        // The flag is saved before returning true, so later sessions return false unless that
        // write failed.
        data().partnerAdded = true;
        save();
        return true;
    }
}
