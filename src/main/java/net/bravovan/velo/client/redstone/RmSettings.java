package net.bravovan.velo.client.redstone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.bravovan.velo.config.VeloPaths;

/**
 * Redstone Mode's remembered choices, stored between runs in redstone-mode.json in the config
 * folder. get() loads on first use; changes are written by save().
 */
public final class RmSettings {
    private RmSettings() {}

    public static final class Data {
        public String dustWarnings = "Always";
        public boolean signalNumbers = true;
        public boolean clockLabels = true;
        public boolean qcMarkers = true;
        public boolean rateMeters = true;
        public boolean keepRunning = true;
        public int pasteSpeed = 20_000;
        public boolean skipAir = true;
        public boolean showFluids = false;
        /** Selection borders draw even through terrain. */
        public boolean bordersThroughBlocks = false;
        /** Hotbar index of the redstone-mode tool. */
        public int toolSlot = 8;
        public String wireStyle = "Dust";
        public String wireBlock = "auto";
        public String pathMode = "Go Around";
        public boolean delayMode = false;
        public int delayTicks = 1;
        public String waterFloor = "auto";
        public String waterWall = "auto";
        public String waterSeparator = "auto";
        /** Recorder playback speed. */
        public double playbackSpeed = 1.0;
        public int timelineFrames = 1200;
        public int keepRecordings = 5;
        /** Saved HUD panel positions by name. */
        public Map<String, float[]> panels = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Data data;

    private static Path file() {
        return VeloPaths.config().resolve("redstone-mode.json");
    }

    /**
     * Loading is lazy and synchronized, so the first caller on any thread reads the file once.
     */
    public static synchronized Data get() {
        if (data == null) {
            try {
                if (Files.exists(file())) {
                    // Gson returns null for an empty file, and fields missing from older files
                    // keep their defaults from Data's initializers.
                    data = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Data.class);
                }
            } catch (Exception ignored) {
                // corrupt file: fall back to defaults below
            }
            if (data == null) {
                data = new Data();
            }
            // A file with "panels": null would otherwise leave callers with a null map.
            if (data.panels == null) {
                data.panels = new LinkedHashMap<>();
            }
        }
        return data;
    }

    /** Writes the current choices to the config folder. */
    public static synchronized void save() {
        try {
            Files.createDirectories(file().getParent());
            // get() is called first so save() never writes null, even if nothing was loaded
            // before.
            Files.writeString(file(), GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // saving is best effort
        }
    }
}
