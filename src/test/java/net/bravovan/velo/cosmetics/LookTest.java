/*
 * Covers wings, auras and bodywear. The first test checks that equip refuses each unowned item. It
 * then previews an aura with custom settings, renders frames until AuraFeatureRenderer submits an
 * aura texture, and checks that nothing is worn once the preview is cleared. The second test
 * grants feather wings on the test server, opens the wardrobe, equips the wings, waits for their
 * model and checks the third-person frame draws them. It then closes the screen and revokes the
 * grant.
 */
package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.render.AuraFeatureRenderer;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.veloserver.VeloServer;
import net.minecraft.class_11659;
import org.junit.jupiter.api.Test;

/**
 * Wings, auras and bodywear are refused unowned; a previewed aura is drawn with its settings.
 * The wardrobe lists the bundled wings, and owned they are worn from the jar's mesh (and drawn).
 */
class LookTest {
    @Test
    void unownedLooksAreRefusedButAnAuraPreviewIsDrawnWithItsSettings() throws Exception {
        Rig.inWorld();
        assertFalse(AuraManager.equip("orbit"));
        assertFalse(WingsManager.equip("angel"));
        assertFalse(WearManager.equip("head", "crown"));
        assertNull(AuraManager.equippedId());

        // The settings are stored for orbit before the preview starts, so the worn aura must carry
        // exactly this value.
        AuraEffects.Settings big = new AuraEffects.Settings(2f, 1f, 1.5f, 3);
        AuraManager.setSettings("orbit", big);
        AuraManager.setPreview("orbit");
        try {
            assertEquals(big, AuraManager.wornByLocalPlayer().settings());
            List<class_11659.Submit> drawn = new ArrayList<>();
            // The aura may not draw on the first frame, so up to 20 frames are rendered 30 ms
            // apart, stopping at the first one that submits anything.
            for (int frame = 0; frame < 20 && drawn.isEmpty(); frame++) {
                drawn.addAll(Rig.renderLocal(AuraFeatureRenderer.class));
                Thread.sleep(30);
            }
            // A submit counts when its texture path contains "aura" and it has vertices.
            assertTrue(drawn.stream().anyMatch(s -> s.texture().method_12832().contains("aura") && s.vertices() > 0),
                    drawn.toString());
        } finally {
            AuraManager.clearPreview();
        }
        // Without the preview nothing unowned is worn.
        assertNull(AuraManager.wornByLocalPlayer());
    }

    @Test
    void theWardrobeListsTheBundledWingsAndOwnedTheyAreWorn() throws Exception {
        VeloServer server = Rig.server();
        server.grant(Rig.ME, "wings_feather");
        try {
            boolean[] wallet = {false};
            StoreClient.refresh(true, () -> wallet[0] = true);
            Rig.await(() -> wallet[0] && WingsManager.owns("feather") ? true : null);
            // CapeEquipScreen.open(null, 2) is set as the current screen, and its rendered text
            // must list Feather Wings.
            Rig.inWorld().method_1507(CapeEquipScreen.open(null, 2));
            String drawn = GameFixture.play("render");
            assertTrue(drawn.contains("Feather Wings"), drawn);
            assertTrue(WingsManager.equip("feather"));
            // The model loads in the background, so await polls until it is non-null.
            assertNotNull(Rig.await(() -> WingsManager.model("feather")));
            // The joined player is its world's entity, so in third person its wings are drawn.
            String third = GameFixture.play("key ESCAPE", "key F5", "tick", "render");
            assertTrue(third.contains("player WingsFeatureRenderer "), third);
        } finally {
            // Equipping null takes the wings off again, and the open screen is closed.
            WingsManager.equip(null);
            GameFixture.client().method_1507(null);
            GameFixture.client().field_1690.method_31043(net.minecraft.class_5498.field_26664);
            Rig.revoke(server, "wings_feather");
        }
    }
}
