/*
 * Checks the listing of installed mods and the switch that turns a mod off or on for the next
 * start by renaming its jar in the game's mods folder. It also checks that an API interface
 * written during start can be loaded by class name in the same run. The first test puts the jar
 * back at the end, so the restart notice clears again.
 */
package net.bravovan.velo.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.mods.ModConfigs;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class ModConfigsTest {
    @Test
    void listsModsAndSwitchesOneOffForNextStart() throws Exception {
        GameFixture.start();
        List<ModConfigs.Mod> mods = ModConfigs.mods();
        assertEquals("velo-client", mods.get(0).id());
        // The first listed mod is the client itself, which refuses with a message; below, a
        // successful switch returns null instead.
        assertEquals("This one can't be switched off", ModConfigs.setEnabled(mods.get(0), false));

        Path jar = FabricLoader.getInstance().getGameDir().resolve("mods").resolve("extra.jar");
        Files.createDirectories(jar.getParent());
        // Two bytes are enough here: only the file's presence and its rename are checked, never
        // its contents.
        Files.write(jar, new byte[] {'P', 'K'});
        ModConfigs.Mod extra = new ModConfigs.Mod("extra", "Extra", "1.0", "", "", null,
                mods.get(0).container(), jar, false, false);
        assertNull(ModConfigs.setEnabled(extra, false));
        assertFalse(Files.exists(jar));
        // Switching off renames the jar with a .disabled suffix beside it rather than deleting it.
        assertTrue(Files.exists(jar.resolveSibling("extra.jar.disabled")));
        assertFalse(ModConfigs.enabledNextStart(extra));
        assertTrue(ModConfigs.restartNeeded());

        // Switching back on restores the jar's name, and with nothing pending the restart notice
        // clears.
        assertNull(ModConfigs.setEnabled(extra, true));
        assertTrue(Files.exists(jar));
        assertFalse(ModConfigs.restartNeeded());
    }

    /** The Mod Menu API the shim writes at start joins the class path: mods can load it in the same run. */
    @Test
    void theShimsModMenuApiLoadsInTheSameRun() throws Exception {
        GameFixture.start();
        Class<?> api = Class.forName("com.terraformersmc.modmenu.api.ModMenuApi");
        // The interface only exists once the start has written it, so it is looked up by name and
        // its static method is invoked reflectively.
        assertEquals("Mods", ((net.minecraft.class_2561) api.getMethod("createModsButtonText").invoke(null)).getString());
    }
}
