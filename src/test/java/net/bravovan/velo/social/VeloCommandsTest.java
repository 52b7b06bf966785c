/*
 * Drives the /velo chat commands through GameFixture in one joined world. The help, coins and plus
 * commands must print their replies, toggle must switch the lyrics module on and off, and friends
 * must leave a FriendsScreen open. The test ends by leaving the world.
 */
package net.bravovan.velo.social;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.FriendsScreen;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import org.junit.jupiter.api.Test;

class VeloCommandsTest {
    @Test
    void veloCommandsAnswerAndOpenScreens() throws InterruptedException {
        String out = GameFixture.play("join", "chat /velo help", "chat /velo coins", "chat /velo plus", "tick 3");
        // Coins and plus each wait for the store catalogue call first; it may take a moment to come back.
        for (int i = 0; i < 500 && !(out.contains("Vayxo Coins.") && out.contains("Vayxo+. ")); i++) {
            // Each round waits 10 ms and plays one more tick, so a late catalogue answer can still
            // be printed. 500 rounds give roughly five seconds of waiting before the asserts run
            // and report the collected output.
            Thread.sleep(10);
            out += GameFixture.play("tick 1");
        }
        assertTrue(out.contains("/vayxo coins - your coins"), out);
        assertTrue(out.contains("You have 0 Vayxo Coins."), out);
        assertTrue(out.contains("You don't have Vayxo+."), out);

        Module lyrics = ModuleRegistry.get("lyrics").orElseThrow();
        GameFixture.play("chat /velo toggle lyrics on");
        assertTrue(lyrics.isEnabled());
        GameFixture.play("chat /velo toggle lyrics off");
        assertFalse(lyrics.isEnabled());

        GameFixture.play("chat /velo friends", "tick 2");
        assertInstanceOf(FriendsScreen.class, GameFixture.client().field_1755);
        GameFixture.play("leave");
    }
}
