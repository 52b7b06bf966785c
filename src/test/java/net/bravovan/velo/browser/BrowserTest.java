/*
 * Opens the browser with the U key in a joined world and checks the failure it shows. No browser
 * runtime exists here, so CefRuntime ends in FAILED; the test waits for that state and then checks
 * the failure texts the next frame draws.
 */
package net.bravovan.velo.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.browser.BrowserModule;
import net.bravovan.velo.client.browser.BrowserScreen;
import net.bravovan.velo.client.browser.CefRuntime;
import net.bravovan.velo.module.ModuleRegistry;
import org.junit.jupiter.api.Test;

/** U opens the browser; with no browser runtime here, its window shows the runtime's failure. */
class BrowserTest {

    @Test
    void theBrowserKeyOpensTheBrowserWhichReportsThatNoRuntimeCouldStart() throws Exception {
        // Passing null to method_1507 first means no screen left open by an earlier test can take
        // the U key.
        GameFixture.client().method_1507(null);
        assertInstanceOf(BrowserModule.class, ModuleRegistry.get("youtube").orElseThrow());
        GameFixture.play("join");
        try {
            GameFixture.play("key U", "tick");
            assertInstanceOf(BrowserScreen.class, GameFixture.client().field_1755);
            GameFixture.play("render");
            // CefRuntime's state is polled because it may change after render returns. The loop
            // waits up to 100 × 50 ms, about five seconds, and stops as soon as it reads FAILED.
            for (int i = 0; i < 100 && CefRuntime.state() != CefRuntime.State.FAILED; i++) Thread.sleep(50);
            assertEquals(CefRuntime.State.FAILED, CefRuntime.state());
            assertTrue(CefRuntime.errorDetail().contains("No browser runtime"), CefRuntime.errorDetail());
            // A new frame is drawn after the failure, so the texts reflect the FAILED state. Drawn
            // text appears quoted in the played output.
            String frame = GameFixture.play("render");
            assertTrue(frame.contains("\"The browser couldn't start\""), frame);
            assertTrue(frame.contains("\"Chromium couldn't be set up on this PC\""), frame);
            assertTrue(frame.contains("\"Try again\""), frame);
        } finally {
            // Clearing the screen and leaving the world lets later tests start from the same
            // state, even when an assertion failed.
            GameFixture.client().method_1507(null);
            GameFixture.play("leave");
        }
    }
}
