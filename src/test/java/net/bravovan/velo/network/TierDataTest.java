/*
 * Checks that tiers for a player the server knows are fetched on demand and labelled: one sword
 * tier is seeded on the server, nothing is cached at first, and TierData.tick is called until the
 * entry arrives.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.UUID;

import net.bravovan.velo.client.tiers.TierData;
import net.bravovan.velo.client.tiers.TierTags;
import org.junit.jupiter.api.Test;

class TierDataTest {
    @Test
    void tiersOfPlayersTheServerKnowsAreFetchedAndLabelled() throws Exception {
        VeloNet.up();
        UUID known = UUID.fromString("12345678-1234-1234-1234-123456789abc");
        // The server is keyed by the dashless UUID, the same form VeloNet.ME_HEX uses.
        VeloNet.server.putTiers(known.toString().replace("-", ""), JsonParser.parseString(
                "{\"pvptiers\":{\"modes\":{\"sword\":{\"t\":2,\"h\":true}}}}").getAsJsonObject());
        assertNull(TierData.get(known));
        VeloNet.await(() -> {
            TierData.tick();
            return TierData.get(known) != null;
        }, "tiers");
        TierData.Tier sword = TierData.get(known).pvptiers().get("sword");
        assertEquals(2, sword.tier());
        assertTrue(sword.high());
        // Tier 2 with the high flag set must read HT2.
        assertEquals("HT2", TierTags.label(sword).getString());
    }
}
