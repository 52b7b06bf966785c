/*
 * Exercises cloaks through CapeManager on the fixture's joined client. Still PNG and animated GIF
 * capes are imported into the library. An equipped one has its texture registered and drawn by
 * CapeFeatureRenderer, and in third person it replaces the skin's own cape. Another player's cape
 * id is resolved through VeloUserRegistry and RemoteCapeCache, and a deleted store cape is adopted
 * back from its file. Textures load in the background, so the tests wait with Rig.await, which
 * runs the game's queued tasks between polls.
 */
package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;
import net.bravovan.velo.client.cosmetics.RemoteCapeCache;
import net.bravovan.velo.client.cosmetics.render.CapeFeatureRenderer;
import net.bravovan.velo.client.network.VeloUserRegistry;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

/** Cloaks. */
class CloakTest {
    @Test
    void importedCloaksEquipAndAreDrawnAsTheLocalPlayersCape() throws Exception {
        class_310 client = Rig.inWorld();
        // A one-colour 64x32 PNG is imported as a still cape, while Rig.gif(3, 1) yields a
        // three-frame GIF, which the next checks expect to be marked animated.
        CapeDefinition still = CapeManager.importCape("Plain", Rig.png(64, 32, 0xFF3366CC), CapePhysicsPreset.defaults());
        CapeDefinition flag = CapeManager.importAnimatedGif("Flag", new ByteArrayInputStream(Rig.gif(3, 1)),
                CapePhysicsPreset.defaults());
        assertFalse(still.animated());
        assertTrue(flag.animated());
        assertTrue(CapeManager.library().keySet().containsAll(List.of(still.id(), flag.id())));

        CapeManager.equip(flag.id());
        assertEquals(flag.id(), CapeManager.renderCape().orElseThrow().id());
        // textureIfReady returns null until the texture is loaded; Rig.await polls it for up to 10
        // s, after which the client's texture manager must hold the identifier.
        class_2960 texture = Rig.await(() -> CapeManager.textureIfReady(flag));
        assertNotNull(client.method_1531().method_4619(texture));

        // Only features of the CapeFeatureRenderer class are run for the local player; at least
        // one submit must use the cloak texture with some vertices, and the submits are printed if
        // none does.
        List<class_11659.Submit> drawn = Rig.renderLocal(CapeFeatureRenderer.class);
        assertTrue(drawn.stream().anyMatch(s -> texture.equals(s.texture()) && s.vertices() > 0), drawn.toString());
    }

    /** In third person the launcher draws the player through the registered features; the woven class_742 hides the skin's own cape. */
    @Test
    void inThirdPersonTheEquippedCloakIsDrawnInPlaceOfTheSkinsCape() throws Exception {
        class_310 client = Rig.inWorld();
        CapeDefinition cloak = CapeManager.importCape("Back", Rig.png(64, 32, 0xFF22AA44), CapePhysicsPreset.defaults());
        CapeManager.equip(cloak.id());
        class_2960 texture = Rig.await(() -> CapeManager.textureIfReady(cloak));
        // The player gets explicit skin textures that include a vanilla cape, so the frame can
        // show that this cape is hidden while the equipped cloak is drawn instead.
        class_2960 skin = class_2960.method_60656("entity/player/wide/steve"), cape = class_2960.method_60656("cape/vanilla");
        client.field_1724.skinTextures = new net.minecraft.class_8685(new net.minecraft.class_12079.class_10726(skin, skin),
                new net.minecraft.class_12079.class_10726(cape, cape), null, net.minecraft.class_7920.field_41123, true);
        try {
            // F5 switches the view; after a tick and a render, the frame text must show the skin
            // with "cape none" and a CapeFeatureRenderer line naming the cloak texture.
            String frame = net.bravovan.velo.GameFixture.play("key F5", "tick", "render");
            assertTrue(frame.contains("player skin " + skin + " cape none"), frame);
            assertTrue(frame.contains("player CapeFeatureRenderer ") && frame.contains(texture.toString()), frame);
        } finally {
            // Two more F5 presses cycle the view back, and the skin textures are cleared so later
            // tests start from the player's default skin.
            net.bravovan.velo.GameFixture.play("key F5", "key F5", "tick");
            client.field_1724.skinTextures = null;
        }
    }

    @Test
    void othersCloaksResolveFromTheirOnlineCapeId() throws Exception {
        // The fourth argument gives the imported cape the store id cape_sunset, the same id the
        // registry entry below names.
        CapeDefinition bought = CapeManager.importAnimatedGif("Sunset", new ByteArrayInputStream(Rig.gif(2, 2)),
                CapePhysicsPreset.defaults(), "cape_sunset");
        UUID alex = UUID.randomUUID();
        // The registry is filled with a single entry keyed by the player's uuid with its dashes
        // removed.
        VeloUserRegistry.replaceAll(Map.of(alex.toString().replace("-", ""), new VeloUserRegistry.Entry("Alex", "cape_sunset")));

        String id = VeloUserRegistry.capeIdFor(alex, "Alex");
        assertEquals("cape_sunset", id);
        // The other player's cape id resolves to the same bundle file as the cape imported above.
        assertEquals(bought.bundleFile(), RemoteCapeCache.resolve(id).orElseThrow().bundleFile());
        // An uploaded cloak is named by its digest only; anything else never reaches a file or a request.
        assertTrue(RemoteCapeCache.resolve("custom:../../secret").isEmpty());
    }

    @Test
    void aDeletedStoreCloakIsAdoptedBackFromDisk() throws Exception {
        // Deleting takes the cape out of the library; adoptFromDisk then returns false for
        // cape_other, which has no file, and true for cape_storm, which brings the same id back.
        CapeDefinition owned = CapeManager.importAnimatedGif("Storm", new ByteArrayInputStream(Rig.gif(2, 3)),
                CapePhysicsPreset.defaults(), "cape_storm");
        CapeManager.delete(owned.id());
        assertFalse(CapeManager.library().containsKey(owned.id()));
        assertFalse(CapeManager.adoptFromDisk("cape_other"));
        assertTrue(CapeManager.adoptFromDisk("cape_storm"));
        assertTrue(CapeManager.library().containsKey(owned.id()));
    }
}
