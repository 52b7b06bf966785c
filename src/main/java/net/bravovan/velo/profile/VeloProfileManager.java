package net.bravovan.velo.profile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.velo.config.VeloPaths;

/**
 * Named profiles on disk, one JSON file each in {@code saved-profiles/}, and which one is active
 * ({@code config/active-profile.json}). Saves are kept pending in memory and written by
 * {@link #flushPending()}, so toggling many settings writes each profile once.
 */
public final class VeloProfileManager {

    /** The profile used before any other is made. */
    public static final String DEFAULT = "Default";

    /**
     * One profile: every module's state and settings (as {@link ModuleStateStore} captures them)
     * and each HUD element's place as {x fraction, y fraction, scale, placed 1/0}.
     */
    public record Profile(String name, Map<String, ModuleStateStore.ModuleSnapshot> modules, Map<String, float[]> hud) {}

    private record Active(String name) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Pending saves by profile name: a later save of the same name replaces the earlier one.
     */
    private static final Map<String, Profile> PENDING = new LinkedHashMap<>();
    private static String active;

    private VeloProfileManager() {}

    static Path folder() {
        return VeloPaths.root().resolve("saved-profiles");
    }

    /** A profile's file: its name with anything but letters, digits, '-' and '_' as '_'. */
    public static Path file(String name) {
        // Different names can share a file: "a b" and "a_b" both give a_b.json, which rename
        // checks for.
        return folder().resolve(name.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    public static synchronized String activeName() {
        if (active == null) {
            Active saved = ConfigManager.load("active-profile", Active.class, new Active(DEFAULT));
            // Read once; a missing or blank saved name falls back to DEFAULT.
            active = saved.name() == null || saved.name().isBlank() ? DEFAULT : saved.name();
        }
        return active;
    }

    public static synchronized void setActiveName(String name) {
        active = name;
        ConfigManager.save("active-profile", new Active(name));
    }

    /** The profile by that name: its pending save if there is one, else its file. */
    public static synchronized Optional<Profile> loadByName(String name) {
        if (name == null) return Optional.empty();
        Profile pending = PENDING.get(name);
        // A save not yet flushed wins over the file, so readers see it at once.
        if (pending != null) return Optional.of(pending);
        Path file = file(name);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Profile profile = GSON.fromJson(in, Profile.class);
            // An empty file parses to null; that, or no modules map, counts as no profile.
            if (profile == null || profile.modules() == null) return Optional.empty();
            // The name is the one asked for, not the one stored in the file; a missing hud becomes
            // an empty map.
            return Optional.of(new Profile(name, profile.modules(), profile.hud() == null ? Map.of() : profile.hud()));
        } catch (IOException | RuntimeException e) {
            BravoVan.LOGGER.warn("Couldn't read profile {}", file, e);
            return Optional.empty();
        }
    }

    /** Every profile's name, sorted, including ones saved but not yet written. */
    public static synchronized List<String> listProfileNames() {
        // Names differing only in case count once; pending names go in first, so their spelling is
        // kept.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(PENDING.keySet());
        if (Files.isDirectory(folder())) {
            try (Stream<Path> files = Files.list(folder())) {
                files.filter(f -> f.getFileName().toString().endsWith(".json")).forEach(f -> {
                    try (Reader in = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                        Profile profile = GSON.fromJson(in, Profile.class);
                        // The list holds each file's stored name, not its file name.
                        if (profile != null && profile.name() != null) names.add(profile.name());
                    } catch (IOException | RuntimeException e) {
                        BravoVan.LOGGER.debug("Skipping unreadable profile {}", f, e);
                    }
                });
            } catch (IOException e) {
                BravoVan.LOGGER.warn("Couldn't list profiles", e);
            }
        }
        return new ArrayList<>(names);
    }

    /** Keeps the profile to be written by the next {@link #flushPending()}. */
    public static synchronized void save(Profile profile) {
        PENDING.put(profile.name(), profile);
    }

    /** Writes every pending profile to its file. */
    public static synchronized void flushPending() {
        // Only written profiles leave PENDING; one that fails stays for the next flush.
        for (Iterator<Profile> it = PENDING.values().iterator(); it.hasNext();) {
            Profile profile = it.next();
            Path file = file(profile.name());
            try {
                Files.createDirectories(file.getParent());
                // Written to a .tmp file and moved over the old one, so a failed write leaves the
                // old file as it was.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                    GSON.toJson(profile, out);
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                it.remove();
            } catch (IOException | RuntimeException e) {
                BravoVan.LOGGER.warn("Couldn't save profile {}", file, e);
            }
        }
    }

    /** Renames a profile; the active name follows. False when the new name is taken or the old one missing. */
    public static synchronized boolean rename(String from, String to) {
        List<String> names = listProfileNames();
        if (to == null || to.isBlank() || names.contains(to)
                || names.stream().anyMatch(n -> !n.equals(from) && file(n).equals(file(to)))) return false;
        Optional<Profile> profile = loadByName(from);
        if (profile.isEmpty()) return false;
        // Deleted before the new save is written: when both names share a file, deleting
        // afterwards would remove the renamed profile.
        delete(from);
        save(new Profile(to, profile.get().modules(), profile.get().hud()));
        flushPending();
        if (from.equals(active)) setActiveName(to);
        return true;
    }

    /** Deletes a profile's file and any pending save of it. */
    public static synchronized void delete(String name) {
        // Dropping the pending save keeps a later flush from writing the file back.
        PENDING.remove(name);
        try {
            Files.deleteIfExists(file(name));
        } catch (IOException e) {
            BravoVan.LOGGER.warn("Couldn't delete profile {}", name, e);
        }
    }
}
