package net.bravovan.velo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.HudEditScreen;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.profile.VeloProfileManager;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

/** The HUD editor: a dragged element is saved in the profile and drawn at its new place. */
class HudEditTest {

    @Test
    void draggingAnElementMovesItSavesItAndTheHudDrawsItThere() {
        GameFixture.start();
        // The probe is a 40 x 10 element at fraction 0,0 and scale 1.
        HudTest.Probe probe = new HudTest.Probe("test-hud-drag", true, 0F, 0F, 1F);
        ModuleRegistry.register(probe);
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        HudEditScreen editor = new HudEditScreen(null);
        client.method_1507(editor);

        // Grab the element 5 px into it and drop it so its corner lands at (407, 235): the middle of the
        // room it has on the 854 x 480 screen.
        assertTrue(GameFixture.play("drag 5 5 412 240").contains("pressed, dragged"));
        // The checks run after method_25419 on the editor, and the profile read below must already
        // hold the new place.
        editor.method_25419();
        // The room across is 854 - 40 = 814, and the corner is at 407, so the fraction is 407 /
        // 814 = 0.5.
        assertEquals(0.5F, probe.position().xFraction(), 0.001F);
        assertTrue(probe.position().placed());

        // The active profile is read back by name, so this checks the saved copy rather than the
        // probe's own field.
        float[] saved = VeloProfileManager.loadByName(VeloProfileManager.activeName()).orElseThrow().hud().get("test-hud-drag");
        assertEquals(0.5F, saved[0], 0.001F);
        String frame = GameFixture.play("render", "leave");
        // 412,240 is the corner 407,235 plus the probe's 5 px text inset.
        assertTrue(frame.contains("text 412,240 \"test-hud-drag\""), frame);
        // The probe stays registered, so it is disabled to keep it out of later tests' frames.
        probe.setEnabled(false);
    }
}
