package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.bravovan.velo.client.modules.hud.CpsTracker;
import org.junit.jupiter.api.Test;

/**
 * Issue 6 job 2, the part in the build: the clicks-per-second window behind {cps}. Clicks come from the game
 * window's mouse callback, which the stand-in has no window for, so they are fed where the callback feeds them.
 */
class HudModulesTest {

    @Test
    void cpsCountsTheClicksOfTheLastSecondOnly() throws Exception {
        var click = CpsTracker.class.getDeclaredMethod("click", long.class);
        click.setAccessible(true);
        long now = System.currentTimeMillis();
        click.invoke(null, now - 1500);
        click.invoke(null, now - 1200);
        click.invoke(null, now - 500);
        click.invoke(null, now - 10);
        // The clicks 1.5 s and 1.2 s ago are out of the window.
        assertEquals(2, CpsTracker.leftCps());
    }
}
