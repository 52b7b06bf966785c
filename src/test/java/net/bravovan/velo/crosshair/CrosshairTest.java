/*
 * Imports a 9x7 PNG as a crosshair and enables the custom-crosshair module.
 * HudManager.drawCustomCrosshair must return false with nothing equipped and true once the
 * crosshair is equipped, with its texture registered. Deleting the equipped crosshair clears the
 * equipment, and the module is turned off at the end.
 */
package net.bravovan.velo.crosshair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.crosshair.CrosshairDefinition;
import net.bravovan.velo.client.crosshair.CrosshairManager;
import net.bravovan.velo.client.hud.HudManager;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** Crosshair: import a PNG, equip it, the custom-crosshair module draws it instead of the vanilla one. */
class CrosshairTest {

    @Test
    void anImportedAndEquippedCrosshairReplacesTheVanillaOne() throws Exception {
        GameFixture.start();
        Path png = Files.createTempFile("crosshair", ".png");
        BufferedImage dot = new BufferedImage(9, 7, BufferedImage.TYPE_INT_ARGB);
        // A single opaque white pixel at the centre of the 9x7 image.
        dot.setRGB(4, 3, 0xFFFFFFFF);
        ImageIO.write(dot, "png", png.toFile());

        CrosshairDefinition def = CrosshairManager.importFromPng("Test Dot", png);
        // The canvas size must be 9, the image's width rather than its height of 7.
        assertEquals(9, def.canvasSize());
        assertTrue(CrosshairManager.library().containsKey(def.id()));
        ModuleRegistry.get("custom-crosshair").orElseThrow().setEnabled(true);

        CrosshairManager.equip(null);
        // A false return means the custom crosshair was not drawn, leaving the vanilla one.
        assertFalse(HudManager.drawCustomCrosshair(new class_332(854, 480)), "nothing equipped: vanilla draws");
        CrosshairManager.equip(def.id());
        assertTrue(HudManager.drawCustomCrosshair(new class_332(854, 480)));
        // textureIdentifier with false must name a texture the client's texture manager already
        // holds.
        class_2960 texture = CrosshairManager.textureIdentifier(def.id(), false);
        assertNotNull(GameFixture.client().method_1531().method_4619(texture));

        // Deleting the equipped crosshair must also unequip it.
        CrosshairManager.delete(def.id());
        assertTrue(CrosshairManager.equipped().isEmpty());
        ModuleRegistry.get("custom-crosshair").orElseThrow().setEnabled(false);
    }
}
