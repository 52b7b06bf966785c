/*
 * Grants the owl pet to the local player on the backend once for the class and refreshes the store
 * wallet so ownership is known. The grant is revoked after all tests. Each test joins a world with
 * the owl equipped and the pets module on, and unequips and leaves afterwards. Tests read pet
 * state back from the heartbeat extras sent to the server, drive riding and rendering through
 * PetsModule.frame and PetRenderer.build, and count drawn shapes in the render log. Toggle options
 * are set by label through the module's config fields and put back at the end of the test that
 * changed them.
 */
package net.bravovan.velo.dev.pets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.network.VeloNet;
import net.minecraft.class_243;
import net.minecraft.class_3675;
import net.minecraft.class_4184;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An owned pet (a test grant; the shipped model is a plain box) answers its keys and can be ridden. */
class OwnedPetTest {
    /**
     * The local player's id, which both the grant and the revoke target.
     */
    private static final String ME = "11111111222233334444555555555555";

    @BeforeAll
    static void grant() throws Exception {
        VeloNet.up();
        VeloNet.server.grant(ME, "pet_owl");
        // The store is refreshed after the grant so the client sees the owl as owned before any
        // test runs.
        refreshStore();
    }

    @BeforeEach
    void equip() {
        GameFixture.play("join");
        PetsModule.setPet("owl");
        ModuleRegistry.get("pets").orElseThrow().setEnabled(true);
    }

    @Test
    void stayAndTrickKeysChangeTheSharedPetAct() {
        PetsModule.STAY_KEY.method_1422(class_3675.class_307.field_1668.method_1447(74));   // J
        PetsModule.TRICK_KEY.method_1422(class_3675.class_307.field_1668.method_1447(75));  // K
        // Stay, then trick, with a tick after each; the heartbeat's act is read afterwards.
        GameFixture.play("key J", "tick", "key K", "tick");
        JsonObject body = new JsonObject();
        VeloServerClient.HEARTBEAT_EXTRAS.forEach(extra -> extra.accept(body));
        assertEquals("owl", body.get("pet").getAsString());
        // Trailing digits are stripped before comparing, so only the "1;trick;" prefix is fixed.
        // "1;trick;123" becomes "1;trick;".
        assertEquals("1;trick;", body.get("petAct").getAsString().replaceAll("\\d+$", ""));
        // J is pressed once more, then both bindings are set back to the key method_1429 returns,
        // so later tests keep their keys.
        GameFixture.play("key J", "tick");
        PetsModule.STAY_KEY.method_1422(PetsModule.STAY_KEY.method_1429());
        PetsModule.TRICK_KEY.method_1422(PetsModule.TRICK_KEY.method_1429());
    }

    @Test
    void aShoulderRideIsMeasuredThenLiftsTheCamera() throws InterruptedException {
        option("Ride", true);
        // Frames as the world render draws them: the pet glides up, is measured, then mounted.
        for (int i = 0; i < 50 && !PetsModule.riding(); i++) {
            PetsModule.Frame frame = PetsModule.frame();
            // No frame may be ready yet; a build runs only when there is one, using the frame's
            // brain and offsets.
            if (frame != null) PetRenderer.build(frame.brain(), frame.ox(), frame.oy(), frame.oz());
            Thread.sleep(20);
        }
        assertTrue(PetsModule.riding() && PetsModule.seatHeight() > 0);
        class_4184 camera = GameFixture.client().field_1773.method_19418();
        // The camera starts at y 64 so the lift can be checked as an exact difference.
        camera.pos = new class_243(0, 64, 0);
        camera.method_19321(GameFixture.client().field_1687, GameFixture.client().field_1724, false, false, 0f);
        // After the update the camera's y must be 64 plus the measured seat height, within 1e-4.
        assertEquals(64 + PetsModule.seatHeight(), camera.pos.field_1351, 1e-4);
        option("Ride", false);
    }

    /** The picked pet's detail screen shows the catalogue's preview sheet; the world render draws the pet. */
    @Test
    void theDetailScreenShowsThePreviewAndTheWorldRenderDrawsThePet() throws InterruptedException {
        CosmeticsCatalog.refresh(true);
        VeloNet.await(() -> PetStore.item("owl").isPresent(), "the catalogue");
        GameFixture.client().method_1507(new PetDetailScreen(null, PetStore.item("owl").orElseThrow()));
        VeloNet.await(() -> !GameFixture.play("render").contains("Loading the preview..."), "the preview");
        GameFixture.client().method_1507(null);
        option("Hide All Pets While Fighting", false);   // an earlier test's hits would hide it for 6 s
        assertTrue(worldShapes() > 0, "the pet's frame");
        PetsModule.setPet("");
        // With the pet id emptied, the world render must draw no pet shapes.
        assertEquals(0, worldShapes(), "put away");
        option("Hide All Pets While Fighting", true);
    }

    /**
     * Renders one frame and returns the number on its "world shapes N" line; the test fails if
     * that line is missing.
     */
    private static int worldShapes() {
        Matcher m = Pattern.compile("world shapes (\\d+)").matcher(GameFixture.play("render"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /**
     * Sets every toggle whose label starts with the given text, so a prefix can match more than
     * one field.
     */
    private static void option(String label, boolean on) {
        ((Configurable) ModuleRegistry.get("pets").orElseThrow()).configFields().stream()
                .filter(f -> f instanceof ConfigField.ToggleField t && t.label().startsWith(label))
                .forEach(f -> ((ConfigField.ToggleField) f).set().accept(on));
    }

    @AfterEach
    void unequip() {
        PetsModule.setPet("");
        GameFixture.play("leave");
    }

    @AfterAll
    static void revoke() throws Exception {
        // The admin item request is made between two setRoles calls that differ only in their
        // second argument, true before it and false after.
        VeloNet.server.setRoles(ME, true, null, false);
        JsonObject revoke = new JsonObject();
        revoke.addProperty("target", ME);
        revoke.addProperty("item", "pet_owl");
        revoke.addProperty("grant", false);
        VeloNet.post("/v1/admin/item", revoke, VeloServerClient.sessionToken());
        VeloNet.server.setRoles(ME, false, null, false);
        refreshStore();
    }

    /**
     * Blocks until the refresh callback has run, using a one-slot flag that the lambda can set.
     */
    private static void refreshStore() throws InterruptedException {
        boolean[] done = {false};
        StoreClient.refresh(true, () -> done[0] = true);
        VeloNet.await(() -> done[0], "wallet");
    }
}
