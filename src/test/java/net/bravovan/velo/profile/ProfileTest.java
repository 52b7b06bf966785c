package net.bravovan.velo.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;
import org.junit.jupiter.api.Test;

/** Profiles: switching, saving a new one, the active one on disk, old key formats. */
class ProfileTest {

    /** A module with a slider and a key setting, only the tests know. */
    static final class Probe extends AbstractModule implements Configurable {
        /**
         * Starts at 1 and -1, so any other value must have come from a profile.
         */
        double size = 1;
        int key = -1;

        Probe(String id) {
            super(id, id, "test module", ModuleCategory.DEBUG, SafetyTag.ALWAYS_SAFE, false);
        }

        @Override
        public List<ConfigField> configFields() {
            return List.of(new ConfigField.SliderField("Size", 0, 10, () -> size, v -> size = v, String::valueOf),
                    new ConfigField.KeybindField("Key", () -> "", () -> key, k -> key = k));
        }
    }

    /** Switches the way GameModePresetsModule does: save the active one, apply the other, make it active. */
    private static void switchTo(String name) {
        // Saves first, so the live changes go into the profile being left before another is
        // applied.
        VeloProfileStore.saveActive();
        VeloProfileStore.applyToLive(VeloProfileManager.loadByName(name).orElseThrow());
        VeloProfileManager.setActiveName(name);
    }

    @Test
    void switchingProfilesBringsBackEachOnesModulesAndSettings() throws Exception {
        GameFixture.start();
        Probe probe = new Probe("test-profile-probe");
        ModuleRegistry.register(probe);
        // The profile active at the start. The test ends by switching back to it.
        String first = VeloProfileManager.activeName();

        probe.setEnabled(true);
        probe.size = 3;
        // Stores the enabled probe with size 3 in the first profile.
        VeloProfileStore.saveActive();
        // A new profile is saved from the live state, then changed.
        VeloProfileManager.save(VeloProfileStore.capture("Test PvP"));
        // Once Test PvP is active, the next switchTo saves the changed state, disabled with size
        // 7, into it.
        VeloProfileManager.setActiveName("Test PvP");
        probe.setEnabled(false);
        probe.size = 7;
        assertTrue(VeloProfileManager.listProfileNames().contains("Test PvP"));

        // Each switch must restore the values saved in that profile.
        switchTo(first);
        assertTrue(probe.isEnabled());
        assertEquals(3, probe.size);
        switchTo("Test PvP");
        assertFalse(probe.isEnabled());
        assertEquals(7, probe.size);

        // Written at stop-time flushes and remembered as active for the next start.
        VeloProfileManager.flushPending();
        assertTrue(Files.readString(VeloProfileManager.file("Test PvP")).contains("test-profile-probe"));
        assertTrue(Files.readString(net.bravovan.velo.config.VeloPaths.config().resolve("active-profile.json"))
                .contains("Test PvP"));
        // Leaves the first profile active for other tests.
        switchTo(first);
    }

    @Test
    void keyCodesSavedInTheNewerGamesFormatLoadAsGlfwCodes() {
        GameFixture.start();
        Probe probe = new Probe("test-profile-keys");
        ModuleRegistry.register(probe);
        // SDL scancode 4 is A, 225 left shift; the start set the converter.
        ModuleStateStore.applyAll(Map.of(
                ModuleStateStore.META_ID, new ModuleStateStore.ModuleSnapshot(false, Map.of("Key format", "sdl")),
                "test-profile-keys", new ModuleStateStore.ModuleSnapshot(true, Map.of("Key", 4))));
        // With the meta entry set to "sdl", the stored 4 is converted rather than used as it
        // stands.
        assertEquals(65, probe.key);
        // There is no meta entry in this batch, so the key is taken as it stands.
        ModuleStateStore.applyAll(Map.of(
                "test-profile-keys", new ModuleStateStore.ModuleSnapshot(true, Map.of("Key", 225))));
        assertEquals(225, probe.key, "a profile without a format is read as GLFW codes");
    }

    /** "Test Farm" would be written to "Test_Farm"'s file: renaming to it is refused and that profile stays. */
    @Test
    void renamingOntoAnotherProfilesFileIsRefused() throws Exception {
        GameFixture.start();
        // The names differ only by space versus underscore and map to the same file.
        VeloProfileManager.save(VeloProfileStore.capture("Test_Farm"));
        VeloProfileManager.save(VeloProfileStore.capture("Test Mine"));
        VeloProfileManager.flushPending();
        assertFalse(VeloProfileManager.rename("Test Mine", "Test Farm"));
        // The file still holds its own profile's name, so the rename overwrote nothing.
        assertTrue(Files.readString(VeloProfileManager.file("Test_Farm")).contains("\"Test_Farm\""));
        VeloProfileManager.delete("Test_Farm");
        VeloProfileManager.delete("Test Mine");
    }

    /** A profile whose write fails stays pending, so a rename onto it loses nothing. */
    @Test
    void aProfileThatCouldNotBeWrittenIsKept() throws Exception {
        GameFixture.start();
        VeloProfileManager.save(VeloProfileStore.capture("Test Old"));
        VeloProfileManager.flushPending();
        // A folder stands where the new name's file goes, so writing it fails.
        Files.createDirectories(VeloProfileManager.file("Test New").resolve("in-the-way"));
        try {
            // The result is not checked. The profile must load under its new name from the pending
            // entry even though the write failed.
            VeloProfileManager.rename("Test Old", "Test New");
            assertTrue(VeloProfileManager.loadByName("Test New").isPresent());
        } finally {
            // The inner folder goes first, because a directory that is not empty cannot be
            // deleted.
            Files.delete(VeloProfileManager.file("Test New").resolve("in-the-way"));
            Files.delete(VeloProfileManager.file("Test New"));
        }
        // With the folder gone, the pending write now succeeds.
        VeloProfileManager.flushPending();
        assertTrue(Files.isRegularFile(VeloProfileManager.file("Test New")));
        VeloProfileManager.delete("Test New");
    }
}
