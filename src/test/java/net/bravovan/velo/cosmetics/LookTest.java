package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.render.AuraFeatureRenderer;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.minecraft.class_11659;
import org.junit.jupiter.api.Test;

/** Issue 8, job 2: wings, auras and bodywear are refused unowned; a previewed aura is drawn with its settings. */
class LookTest {
    @Test
    void unownedLooksAreRefusedButAnAuraPreviewIsDrawnWithItsSettings() throws Exception {
        Rig.inWorld();
        assertFalse(AuraManager.equip("orbit"));
        assertFalse(WingsManager.equip("angel"));
        assertFalse(WearManager.equip("head", "crown"));
        assertNull(AuraManager.equippedId());

        AuraEffects.Settings big = new AuraEffects.Settings(2f, 1f, 1.5f, 3);
        AuraManager.setSettings("orbit", big);
        AuraManager.setPreview("orbit");
        try {
            assertEquals(big, AuraManager.wornByLocalPlayer().settings());
            List<class_11659.Submit> drawn = new ArrayList<>();
            for (int frame = 0; frame < 20 && drawn.isEmpty(); frame++) {
                drawn.addAll(Rig.renderLocal(AuraFeatureRenderer.class));
                Thread.sleep(30);
            }
            assertTrue(drawn.stream().anyMatch(s -> s.texture().method_12832().contains("aura") && s.vertices() > 0),
                    drawn.toString());
        } finally {
            AuraManager.clearPreview();
        }
        // Without the preview nothing unowned is worn.
        assertNull(AuraManager.wornByLocalPlayer());
    }
}
