/*
 * Checks that the now-playing worker, held under a test key, keeps running with no media session
 * and reports a null state. Releasing the key must return running to its earlier value.
 */
package net.bravovan.velo.nowplaying;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.client.nowplaying.NowPlaying;
import org.junit.jupiter.api.Test;

class NowPlayingTest {
    @Test
    void withoutAMediaSessionNothingIsPlayingAndTheWorkerKeepsRunning() throws Exception {
        boolean held = NowPlaying.running(); // by Media Player, on by default, once a test started the game
        NowPlaying.acquire("test");
        try {
            // Gives the worker time to run while finding nothing.
            Thread.sleep(700);
            assertTrue(NowPlaying.running());
            assertNull(NowPlaying.state());
        } finally {
            NowPlaying.release("test");
        }
        // Compared with the earlier value, not false, since another holder may keep it running.
        assertEquals(held, NowPlaying.running());
    }
}
