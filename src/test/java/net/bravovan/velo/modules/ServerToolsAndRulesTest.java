/*
 * Exercises four client modules through GameFixture's scripted play lines and static hooks. It
 * checks the chunk-load profiler's run state and saved file, CoordScrambler's masking of
 * coordinate text, the singleplayer-only effect of fast-grow and hopper-speed, and profile
 * switching by game-mode presets. Each test enables a module, plays join, tick and leave lines,
 * then checks the module's static state or output. Tests that flip shared static flags or settings
 * put them back, in finally blocks or at the end, because the fixture's client and module registry
 * are shared between tests.
 */
package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.modules.redstone.FastGrowModule;
import net.bravovan.velo.client.modules.servertools.GameModePresetsModule;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.serverpacks.ServerPacks;
import net.bravovan.velo.profile.VeloProfileManager;
import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_2614;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_8646;
import net.bravovan.velo.client.modules.servertools.ChunkLoadProfilerModule;
import net.bravovan.velo.client.privacy.CoordScrambler;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.module.Module;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import org.junit.jupiter.api.Test;

/** The chunk-load profiler and the coordinate masking rules of Anti Coords Leak. */
class ServerToolsAndRulesTest {

    @Test
    void chunkLoadProfilerRunsWhileOnAndSavesTheChunksVisited() throws Exception {
        Module profiler = Modules.get("chunk-load-profiler");
        // Disabled first so the later enable is a real off-to-on change after join, and isRunning
        // can be checked false beforehand.
        profiler.setEnabled(false);
        GameFixture.play("join");
        // Gives field_1687 a registry key of minecraft:overworld, which becomes the dimension
        // prefix of the saved chunk key.
        GameFixture.client().field_1687.registryKey = class_5321.method_29179(null, class_2960.method_60655("minecraft", "overworld"));
        assertFalse(ChunkLoadProfilerModule.isRunning());
        profiler.setEnabled(true);
        assertTrue(ChunkLoadProfilerModule.isRunning());
        // With x 40 and z -3, the expected key below holds 2 and -1. Flooring by 16 gives 2 for 40
        // (2.5) and -1 for -3 (-0.19), where truncation toward zero would have given 0.
        GameFixture.client().field_1724.x = 40;
        GameFixture.client().field_1724.z = -3;
        GameFixture.play("tick");
        // Disabled before leave, and the file is read only after both, so the visited chunks must
        // have been written by then.
        profiler.setEnabled(false);
        GameFixture.play("leave");
        String saved = Files.readString(Path.of(VeloPaths.config().toString(), "chunk-load-profiler.json"));
        assertTrue(saved.contains("minecraft:overworld:2:-1"), saved);
    }

    @Test
    void coordinatesAreMaskedDigitForDigitAndOtherNumbersAreLeft() {
        // fake is a static switch, turned off again at the end so other tests see unscrambled
        // text.
        CoordScrambler.fake = true;
        String f3 = "XYZ: 123.456 / 64.000 / -45.678";
        String fake = CoordScrambler.scramble(f3);
        // Masking is digit for digit, so the length is kept. A second call on the same input must
        // give the same fake text, and the XYZ: label is left as it was.
        assertEquals(f3.length(), fake.length());
        assertNotEquals(f3, fake);
        assertEquals(fake, CoordScrambler.scramble(f3), "fake values stay the same");
        assertEquals("XYZ: ", fake.substring(0, 5));
        String labelled = CoordScrambler.scramble("X: 1200 Y: 70");
        assertNotEquals("X: 1200 Y: 70", labelled);
        assertTrue(labelled.startsWith("X: ") && labelled.contains(" Y: "), labelled);
        // Plain numbers that are not coordinates pass.
        assertEquals("FPS 144, ping 20 ms", CoordScrambler.scramble("FPS 144, ping 20 ms"));
        // exempt registers a whole string that scramble then returns unchanged, even though its
        // three numbers look like a position.
        CoordScrambler.exempt("Waypoint 10 64 10");
        assertEquals("Waypoint 10 64 10", CoordScrambler.scramble("Waypoint 10 64 10"));
        CoordScrambler.fake = false;
    }

    @Test
    void fastGrowAndHopperSpeedActInSingleplayerOnly() {
        Module grow = Modules.get("fast-grow");
        Module hopper = Modules.get("hopper-speed");
        // Growth Speed 10 means a game value of 3 should scale to 30 once a singleplayer world
        // exists. Items Per Transfer 4 means one class_2614.method_11241 call should raise
        // extracts by 4 instead of 1.
        Modules.set(grow, "Growth Speed", 10);
        Modules.set(hopper, "Items Per Transfer", 4);
        // Joined to a multiplayer server, so both modules are on but must leave the game's values
        // alone.
        GameFixture.play("join server play.example.net");
        grow.setEnabled(true);
        hopper.setEnabled(true);
        // extractResult makes each class_2614.method_11241 call report success, and extracts
        // counts the moves, which is how items per pull are measured.
        class_2614.extractResult = true;
        try {
            GameFixture.play("tick");
            // The random-tick-speed hook hands the game's value in; a hopper pull runs the woven head hook.
            assertEquals(3, FastGrowModule.scale(3), "not on a server");
            int pulls = class_2614.extracts;
            assertTrue(class_2614.method_11241(null, new class_2614()));
            assertEquals(pulls + 1, class_2614.extracts);
            // Setting integratedServer is what turns the session into singleplayer; the following
            // tick lets both modules see the change.
            GameFixture.client().integratedServer = new class_1132(() -> "Test World"); // a singleplayer world has its save data
            GameFixture.play("tick");
            assertEquals(30, FastGrowModule.scale(3));
            pulls = class_2614.extracts;
            assertTrue(class_2614.method_11241(null, new class_2614()));
            assertEquals(pulls + 4, class_2614.extracts);
        } finally {
            // Restores both modules, the static flag and integratedServer even when an assertion
            // fails, so later tests start with the modules off and no world.
            grow.setEnabled(false);
            hopper.setEnabled(false);
            class_2614.extractResult = false;
            GameFixture.client().integratedServer = null;
            GameFixture.play("leave");
        }
        // After disabling and leaving, scale returns the game's value unchanged again.
        assertEquals(3, FastGrowModule.scale(3));
    }

    @Test
    void gameModePresetsApplyTheModesProfileAndSwitchBackWhenTheModeEnds() {
        // setPreset and NONE belong to GameModePresetsModule, so the registered module is cast to
        // reach them.
        GameModePresetsModule presets = (GameModePresetsModule) Modules.get("mode-presets");
        // The profile active before the test; it must come back once the mode ends, and finally
        // sets it again.
        String first = VeloProfileManager.activeName();
        // saveActive keeps the current profile's settings, then capture stores a copy under the
        // preset's name, so the BEDWARS preset has a profile to switch to.
        VeloProfileStore.saveActive();
        VeloProfileManager.save(VeloProfileStore.capture("Test Bed Wars"));
        presets.setPreset(ServerPacks.Mode.BEDWARS, "Test Bed Wars");
        presets.setEnabled(true);
        GameFixture.play("join server play.example.net");
        class_269 board = GameFixture.client().field_1687.scoreboard;
        try {
            // The server's sidebar names the game: the session detects the mode within 10 ticks.
            board.displayed.put(class_8646.field_45157, new class_266(class_2561.method_43470("BED WARS")));
            // Twelve ticks cover the 10-tick detection window. The same wait is used after
            // clearing the sidebar so the end of the mode is detected too.
            GameFixture.play("tick 12");
            assertEquals("Test Bed Wars", VeloProfileManager.activeName());
            board.displayed.clear();
            GameFixture.play("tick 12");
            assertEquals(first, VeloProfileManager.activeName());
        } finally {
            // Clears the preset back to NONE and restores the first profile's name, so later tests
            // see the original active profile.
            presets.setPreset(ServerPacks.Mode.BEDWARS, GameModePresetsModule.NONE);
            presets.setEnabled(false);
            GameFixture.play("leave");
            VeloProfileManager.setActiveName(first);
        }
    }
}
