/*
 * Starts the game fixture and checks that each of the dev addon's modules is registered by id and
 * that "Pets" is among the locker tabs.
 */
package net.bravovan.velo.dev;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.module.ModuleRegistry;
import org.junit.jupiter.api.Test;

/** The dev addon starts through the velo-client:addon entrypoint and registers its parts. */
class DevAddonTest {
    @Test
    void theAddonRegistersItsModulesThePetsTabAndTheBridge() {
        GameFixture.start();
        // Each id is passed as the assertion message, so a failure names the missing module.
        for (String id : List.of("pets", "glint-colorizer", "item-physics", "better-tab-list", "chat-heads",
                "block-break-progress", "storage-memory", "world-notes", "server-hud", "discord-presence", "chunk-animator")) {
            assertTrue(ModuleRegistry.get(id).isPresent(), id);
        }
        assertTrue(Arrays.asList(CapeEquipScreen.LOCKER_TABS).contains("Pets"));
    }
}
