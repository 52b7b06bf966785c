package net.bravovan.velo.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.GameLoader;
import net.minecraft.client.main.MixinWeaver;
import net.minecraft.client.main.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A parked start (-Dvelo.parked -Dvelo.parkSignal) watches for the signal file and takes it once it
 * appears. Showing the window itself is GLFW (glfwShowWindow on the handle ParkedWindowMixin hands over at
 * glfwCreateWindow): no natives and no such call site on the stand-in, so that part is not checked here.
 */
class ParkedGameTest {
    /** The game in its own JVM, so the -D properties are set before ParkedGame loads. */
    public static final class Run {
        public static void main(String[] args) throws Exception {
            MixinWeaver.weave();
            new Session(new PrintStream(System.out, true, StandardCharsets.UTF_8)).start();
            // Keeps this JVM alive for 60 s, longer than the test's 50 s wait, so isAlive() holds
            // while the signal is polled.
            Thread.sleep(60_000);
            System.exit(0);
        }
    }

    @Test
    void aParkedStartTakesTheSignalFile(@TempDir Path dir) throws Exception {
        Path signal = dir.resolve("show");
        // Same java binary and class path; home and game dir sit under the temp dir. Output is
        // discarded, so a full pipe cannot block the child.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djava.system.class.loader=" + GameLoader.class.getName(),
                "-Duser.home=" + dir.resolve("home"),
                "-Dvelo.gameDir=" + dir.resolve("game"), "-Dvelo.parked=true", "-Dvelo.parkSignal=" + signal,
                Run.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Files.writeString(signal, "");
            long until = System.currentTimeMillis() + 50_000;
            while (Files.exists(signal) && game.isAlive() && System.currentTimeMillis() < until) Thread.sleep(50);
            assertFalse(Files.exists(signal), "the parked game did not take the signal file");
            assertTrue(game.isAlive());
        } finally {
            // In finally, so a failed check does not leave the child running out its 60 s.
            game.destroy();
        }
    }
}
