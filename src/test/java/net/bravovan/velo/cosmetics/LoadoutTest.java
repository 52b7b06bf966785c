package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;
import net.bravovan.velo.client.cosmetics.Loadouts;
import org.junit.jupiter.api.Test;

/** Issue 8, job 6: a saved look comes back when it is worn again. */
class LoadoutTest {
    @Test
    void wearingASavedLookBringsItsPartsBack() throws Exception {
        Rig.inWorld();
        CapeDefinition red = CapeManager.importAnimatedGif("Red", new ByteArrayInputStream(Rig.gif(2, 4)), CapePhysicsPreset.defaults());
        CapeDefinition blue = CapeManager.importAnimatedGif("Blue", new ByteArrayInputStream(Rig.gif(2, 5)), CapePhysicsPreset.defaults());
        CapeManager.equip(red.id());
        String redLook = Loadouts.saveCurrent();
        Loadouts.saveCurrent();
        CapeManager.equip(blue.id());
        Thread.sleep(300);
        GameFixture.play("tick");

        Loadouts.Loadout saved = Loadouts.all().stream().filter(l -> l.name().equals(redLook)).findFirst().orElseThrow();
        assertTrue(Loadouts.wear(saved).isEmpty());
        assertEquals(red.id(), CapeManager.equipped().orElseThrow().id());
        assertEquals(redLook, Loadouts.active());
    }
}
