package net.bravovan.velo.redstone;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.devtools.StartupTimer;
import org.junit.jupiter.api.Test;

/** The start joins the dev tools; the startup timer takes the ready time on the first tick without an overlay. */
class DevToolsTest {

    @Test
    void startupTimerMeasuresTheReadyTimeOnTheFirstTick() {
        // One tick is enough. The output is kept for the failure message.
        String out = GameFixture.play("tick 1");
        assertTrue(StartupTimer.readyMs > 0, out);
    }
}
