package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.modules.servertools.ChunkLoadProfilerModule;
import net.bravovan.velo.client.privacy.CoordScrambler;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.module.Module;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import org.junit.jupiter.api.Test;

/** Issue 6 job 6 (chunk-load profiler) and the coordinate masking rules of Anti Coords Leak. */
class ServerToolsAndRulesTest {

    @Test
    void chunkLoadProfilerRunsWhileOnAndSavesTheChunksVisited() throws Exception {
        Module profiler = Modules.get("chunk-load-profiler");
        profiler.setEnabled(false);
        GameFixture.play("join");
        GameFixture.client().field_1687.registryKey = class_5321.method_29179(null, class_2960.method_60655("minecraft", "overworld"));
        assertFalse(ChunkLoadProfilerModule.isRunning());
        profiler.setEnabled(true);
        assertTrue(ChunkLoadProfilerModule.isRunning());
        GameFixture.client().field_1724.x = 40;
        GameFixture.client().field_1724.z = -3;
        GameFixture.play("tick");
        profiler.setEnabled(false);
        GameFixture.play("leave");
        String saved = Files.readString(Path.of(VeloPaths.config().toString(), "chunk-load-profiler.json"));
        assertTrue(saved.contains("minecraft:overworld:2:-1"), saved);
    }

    @Test
    void coordinatesAreMaskedDigitForDigitAndOtherNumbersAreLeft() {
        CoordScrambler.fake = true;
        String f3 = "XYZ: 123.456 / 64.000 / -45.678";
        String fake = CoordScrambler.scramble(f3);
        assertEquals(f3.length(), fake.length());
        assertNotEquals(f3, fake);
        assertEquals(fake, CoordScrambler.scramble(f3), "fake values stay the same");
        assertEquals("XYZ: ", fake.substring(0, 5));
        String labelled = CoordScrambler.scramble("X: 1200 Y: 70");
        assertNotEquals("X: 1200 Y: 70", labelled);
        assertTrue(labelled.startsWith("X: ") && labelled.contains(" Y: "), labelled);
        // Plain numbers that are not coordinates pass.
        assertEquals("FPS 144, ping 20 ms", CoordScrambler.scramble("FPS 144, ping 20 ms"));
        CoordScrambler.exempt("Waypoint 10 64 10");
        assertEquals("Waypoint 10 64 10", CoordScrambler.scramble("Waypoint 10 64 10"));
        CoordScrambler.fake = false;
    }
}
