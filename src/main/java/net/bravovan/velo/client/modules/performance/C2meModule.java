package net.bravovan.velo.client.modules.performance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * C2ME - Concurrent Chunk Management Engine. A launcher-managed jar for faster world
 * generation and loading in singleplayer; the choice is saved for the launcher to read
 * before the next start.
 */
@Environment(EnvType.CLIENT)
public final class C2meModule extends AbstractModule {
    public static final String KEY = "c2me";

    public C2meModule() {
        super(KEY, "C2ME (Experimental)",
            "Faster world generation and loading in singleplayer on every CPU core. "
            + "Applies on your next start from the Velo launcher.",
            ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public void onEnable() {
        writeFlag(KEY, true);
    }

    @Override
    public void onDisable() {
        writeFlag(KEY, false);
    }

    /** Is the jar on this client's classpath? False on launchers that don't manage it. */
    public static boolean loaded() {
        return FabricLoader.getInstance().isModLoaded(KEY);
    }

    /** Flip this mod's line in the launcher's experimental-mod choice file. */
    static void writeFlag(String key, boolean wanted) {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("velo-client").resolve("experimental-mods.properties");
        try {
            Properties props = new Properties();
            // Existing entries for other mods are loaded first, so rewriting the file keeps their
            // flags.
            if (Files.exists(file)) {
                try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    props.load(in);
                }
            }
            // If the stored value already matches, the file is not rewritten, which avoids
            // needless writes when toggling.
            if (String.valueOf(wanted).equals(props.getProperty(key))) return;
            props.setProperty(key, String.valueOf(wanted));
            Files.createDirectories(file.getParent());
            try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(out, "Written by Velo Client - read by the Velo launcher before the game starts");
            }
        } catch (IOException e) {
            // A failure is only logged; the module's enabled state and the saved choice can then
            // disagree until the next successful write.
            BravoVan.LOGGER.warn("Couldn't save the {} choice", key, e);
        }
    }
}
