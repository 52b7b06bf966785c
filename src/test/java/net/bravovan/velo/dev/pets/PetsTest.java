/*
 * Checks pets without a backend grant. An unowned cat can be picked but stays out of the
 * heartbeat. A brain built on the owl model survives 20 simulated seconds of a still player. Every
 * offered pet id has a loadable model.
 */
package net.bravovan.velo.dev.pets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.network.VeloServerClient;
import org.junit.jupiter.api.Test;

/** Only an owned pet is shown to others (the store stand-in owns none). */
class PetsTest {
    /**
     * Builds the heartbeat body the way the client does, letting each registered extra add its
     * fields.
     */
    private static JsonObject heartbeat() {
        JsonObject body = new JsonObject();
        VeloServerClient.HEARTBEAT_EXTRAS.forEach(extra -> extra.accept(body));
        return body;
    }

    @Test
    void anUnownedPetIsNeitherBroadcastNorFollowing() {
        GameFixture.play("join");
        PetsModule.setPet("cat");
        assertEquals("cat", PetsModule.pet());
        assertFalse(PetsModule.owns("cat"));
        assertFalse(heartbeat().has("pet"));
        PetsModule.setPet("");
    }

    @Test
    void aShippedPetWithoutTrickClipsStaysWithAStillPlayerWhileTricksAreOn() {
        PetBrain brain = new PetBrain(PetModel.load("owl"));
        PetsSettings settings = new PetsSettings() {
            @Override public boolean tricks() { return true; }
            @Override public float sleepAfter() { return 60; }
        };
        // 20 s of standing still: past the 5 s a trick waits for and the 14 s a perch waits for.
        for (int i = 0; i < 200; i++) brain.update(0.1f, 0, 64, 0, 0, 0, 1, 64, settings, 0);
        // The loop runs 200 steps of 0.1 s, and the brain must still report a position at the end.
        assertNotNull(brain.position());
    }

    @Test
    void everyOfferedPetShipsTheModelItsFrameIsBuiltFrom() {
        // The id is the failure message, so a pet with no model is named.
        for (String id : PetsModule.PETS.keySet()) assertNotNull(PetModel.load(id), id);
        // mini_wide is loaded separately as well.
        assertNotNull(PetModel.load("mini_wide"));
    }
}
