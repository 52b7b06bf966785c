/*
 * Tests Loadouts, which save the current look under a name and store looks in loadouts.json under
 * the config directory. Wearing a saved look must equip its cape again and make it the active
 * look. Saving while the file holds JSON that cannot be parsed must leave the file untouched.
 */
package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.config.VeloPaths;
import org.junit.jupiter.api.Test;

/** A saved look comes back when it is worn again. */
class LoadoutTest {
    @Test
    void wearingASavedLookBringsItsPartsBack() throws Exception {
        Rig.inWorld();
        CapeDefinition red = CapeManager.importAnimatedGif("Red", new ByteArrayInputStream(Rig.gif(2, 4)), CapePhysicsPreset.defaults());
        CapeDefinition blue = CapeManager.importAnimatedGif("Blue", new ByteArrayInputStream(Rig.gif(2, 5)), CapePhysicsPreset.defaults());
        CapeManager.equip(red.id());
        // The first save's name is kept; the second save adds another look, so the red one has to
        // be found by that name.
        String redLook = Loadouts.saveCurrent();
        Loadouts.saveCurrent();
        CapeManager.equip(blue.id());
        Thread.sleep(300);
        GameFixture.play("tick");

        Loadouts.Loadout saved = Loadouts.all().stream().filter(l -> l.name().equals(redLook)).findFirst().orElseThrow();
        // wear returns what it could not restore; an empty result means every part came back, so
        // red is equipped again and its look is active.
        assertTrue(Loadouts.wear(saved).isEmpty());
        assertEquals(red.id(), CapeManager.equipped().orElseThrow().id());
        assertEquals(redLook, Loadouts.active());
    }

    @Test
    void savingALookLeavesAnUnreadableLoadoutsFileAlone() throws Exception {
        Rig.inWorld();
        Path file = VeloPaths.config().resolve("loadouts.json");
        // The existing file's bytes are kept and written back in the finally block, or the file is
        // deleted if there was none.
        byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
        // JSON cut off in the middle of an object, so parsing it fails.
        String cutShort = "[{\"name\": \"Look 1\", \"cape\": ";
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, cutShort);
            Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000L)); // a new stamp, so it is read again
            Loadouts.saveCurrent();
            // The save must leave the unparseable text exactly as it was rather than replace it
            // with a new list.
            assertEquals(cutShort, Files.readString(file));
        } finally {
            if (before == null) Files.deleteIfExists(file);
            else Files.write(file, before);
        }
    }
}
