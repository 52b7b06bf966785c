/*
 * Checks WorldHosting.start's two refusals through its answer callback. With no integrated server
 * it asks for a singleplayer world. With a server but without Velo+ it refuses hosting,
 * method_3860 stays false, and hosting() reports false.
 */
package net.bravovan.velo.hosting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.atomic.AtomicReference;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.hosting.WorldHosting;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

class WorldHostingTest {
    @Test
    void hostingIsRefusedWithoutVeloPlus() {
        class_310 client = GameFixture.client();
        AtomicReference<String> answer = new AtomicReference<>();
        // The client's integrated server is swapped out for the test and restored in the finally
        // block.
        class_1132 before = client.integratedServer;
        try {
            client.integratedServer = null;
            WorldHosting.start(true, answer::set);
            assertEquals("Open a singleplayer world first", answer.get());

            client.integratedServer = new class_1132(() -> "My World");
            WorldHosting.start(true, answer::set);
            assertEquals("Hosting worlds is part of Velo+ (joining is free)", answer.get());
            assertFalse(client.integratedServer.method_3860());
            assertFalse(WorldHosting.hosting());
        } finally {
            client.integratedServer = before;
        }
    }
}
