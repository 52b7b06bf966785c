package net.bravovan.velo.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.stats.PlayTimeDays;
import net.bravovan.velo.client.util.OwnPing;
import net.bravovan.velo.config.VeloPaths;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2935;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

/** The hooks the start joins: own ping, play time per day, the launcher's close request. */
class StartHooksTest {

    @Test
    void ownPingSendsAQueryOnAServerAndMeasuresTheAnswer() throws Exception {
        // Makes sure a game is running before the 2 s wait.
        GameFixture.start();
        // Pings go out at most every 2 seconds; an earlier test may have just sent one.
        Thread.sleep(2100);
        GameFixture.play("join server ping.example", "tick 1");
        // Takes the first query packet sent after joining; orElseThrow fails the test if none went
        // out.
        class_2935 ping = (class_2935) GameFixture.client().method_1562().packets.stream()
                .filter(p -> p instanceof class_2935).findFirst().orElseThrow();
        // The answer carries the send time back (OwnPingMixin hands it over).
        OwnPing.answered(ping.method_12758());
        // Only checks that a measurement was taken, not its size.
        assertTrue(OwnPing.ms() >= 0);
        GameFixture.play("leave");
    }

    @Test
    void playTimeIsCountedPerDayWhileInAWorld() {
        // 1220 ticks are 61 seconds at 20 ticks a second, just over the 60 the check asks for.
        GameFixture.play("join", "tick 1220", "leave");
        assertTrue(PlayTimeDays.lastDays(1).get(0) >= 60);
        assertTrue(Files.exists(VeloPaths.config().resolve("playtime-days.json")));
        assertTrue(PlayTimeDays.hasData());
    }

    @Test
    void aCloseRequestFileStopsTheGame() throws Exception {
        GameFixture.start();
        Path request = FabricLoader.getInstance().getGameDir().resolve("velo").resolve("close-request");
        // The velo folder may not exist yet in a fresh game dir.
        Files.createDirectories(request.getParent());
        Files.writeString(request, "");
        class_310 client = GameFixture.client();
        GameFixture.play("tick 20");
        assertTrue(client.stopRequested);
        assertFalse(Files.exists(request), "the request is used up");
        // Reset so later tests on the same client are not stopped.
        client.stopRequested = false;
    }
}
