package net.bravovan.velo.client.modules.performance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Graphics backend choice from the GPU name: a known Vulkan-capable GPU with no
 * OpenGL-only mod present qualifies for Vulkan, written to options.txt and remembered
 * in a marker file. The startup hooks are currently no-ops.
 */
@Environment(EnvType.CLIENT)
public final class AutoVulkan {
    private AutoVulkan() {}

    private static final String KEY = "preferredGraphicsBackend:";
    /** Mods that only work on OpenGL. */
    private static final List<String> GL_ONLY_MODS = List.of("iris", "oculus", "optifabric", "canvas", "immersive_portals");

    // GPU name families treated as Vulkan-capable.
    private static final Pattern NVIDIA = Pattern.compile("geforce|rtx|gtx|quadro|tesla|nvidia (a|l|t)\\d");
    /**
     * The lookahead keeps "rx vega" and "rxvega" names from matching the RX family. Only Vega 56,
     * 64 and Frontier qualify, through the last alternative.
     */
    private static final Pattern AMD = Pattern.compile("radeon(\\(tm\\))? (rx(?! ?vega)|pro|vii)|radeon r9|vega (56|64|frontier)");
    private static final Pattern INTEL_ARC = Pattern.compile("arc(\\(tm\\))? (pro )?[ab]\\d{2,3}");

    private static Path marker() {
        return FabricLoader.getInstance().getConfigDir().resolve("velo-client").resolve("auto-vulkan.txt");
    }

    private static String state() {
        try {
            return Files.readString(marker(), StandardCharsets.UTF_8).strip();
        } catch (IOException e) {
            // A missing or unreadable marker reads as an empty state rather than failing.
            return "";
        }
    }

    private static void setState(String value) {
        try {
            // The config subdirectory may not exist on a first run.
            Files.createDirectories(marker().getParent());
            Files.writeString(marker(), value, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    /** Strict allowlist - software renderers and unfamiliar GPUs are rejected. */
    static boolean goodVulkanGpu(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        // Software rasterisers are rejected before the vendor patterns run, so a name that
        // contains both still fails.
        if (n.contains("llvmpipe") || n.contains("software") || n.contains("microsoft basic")
            || n.contains("swiftshader")) return false;
        return NVIDIA.matcher(n).find() || AMD.matcher(n).find() || INTEL_ARC.matcher(n).find();
    }

    private static boolean glOnlyModPresent() {
        FabricLoader loader = FabricLoader.getInstance();
        return GL_ONLY_MODS.stream().anyMatch(loader::isModLoaded);
    }

    /** Currently a no-op. */
    public static void beforeOptionsLoad() {}

    /** Currently a no-op. */
    public static void onStarted() {}

    /** Rewrites every preferredGraphicsBackend line in options.txt with the quoted value. */
    private static void writeOptionsBackend(String value) {
        Path file = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        try {
            // Without an existing options.txt the write is skipped, so the game creates its own
            // defaults.
            if (!Files.exists(file)) return; // never invent the options file
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(KEY)) {
                    // Every matching line is replaced; a file with no such line is left without
                    // one, because nothing is appended.
                    lines.set(i, KEY + '"' + value + '"');
                }
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }
}
