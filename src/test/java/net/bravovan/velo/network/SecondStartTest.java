/*
 * Launches the game's Main twice, each time in its own JVM sharing one temporary home directory.
 * Each run gets command lines on standard input and its output is collected. The test checks the
 * backend replacement's public online list and the run's printed frames. The first run must appear
 * online with the pet granted to PAT and equipped in pets.json, and must show a friend request
 * toast. The second run, using the same saved config, must show a new request's toast but not the
 * first one's. Game.until retries a line until a check passes, since the child process moves at
 * its own pace.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher in its own JVM, twice, as Pat against the backend replacement. Signed in, the
 * wallet loads, so the owned, equipped pet goes out with the heartbeat; a second start shows no old toasts.
 */
class SecondStartTest {
    /**
     * 32 hex digits without dashes. This is the form matched in the online list; start adds the
     * dashes for the launcher's uuid property.
     */
    private static final String PAT = "5a7a5a7a5a7a4a7a8a7a5a7a5a7a5a7a";

    /** One launcher run; lines go in as the test plays them, what it prints is collected. */
    private record Game(Process process, PrintStream in, StringBuffer out) {
        static Game start(Path home) throws Exception {
            // Splits the 32 digits into groups of 8, 4, 4, 4 and 12 joined by dashes, the usual
            // UUID text form.
            String dashed = PAT.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
            // Uses the current JVM's java binary and class path, and points user.home at the temp
            // directory where the test writes its config. The session host is set to the backend
            // replacement, and error output is merged into standard output.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                    "-Dvelo.gameDir=" + home.resolve("game"), "-Dminecraft.api.session.host=" + VeloNet.server.url(),
                    "-Dvelo.username=Pat", "-Dvelo.uuid=" + dashed, "-Dvelo.accessToken=" + "p".repeat(40),
                    Main.class.getName()).redirectErrorStream(true).start();
            Game game = new Game(p, new PrintStream(p.getOutputStream(), true, StandardCharsets.UTF_8), new StringBuffer());
            // A virtual thread copies every output line into out. StringBuffer is synchronized, so
            // the test thread can read it while lines arrive.
            Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(line -> game.out.append(line).append('\n')));
            // Every run sends join right away, before the test sends its own lines.
            game.in.println("join");
            return game;
        }

        /** Plays the line every 200 ms until done (30 s at most). */
        boolean until(String line, BooleanSupplier done) throws InterruptedException {
            // 150 tries with 200 ms sleeps bound the wait to about 30 s. The check runs once more
            // after the loop, so the result reflects the last state.
            for (int i = 0; i < 150 && !done.getAsBoolean(); i++, Thread.sleep(200)) in.println(line);
            return done.getAsBoolean();
        }

        void quit() throws InterruptedException {
            in.println("quit");
            // waitFor blocks until the launcher exits, so the second start does not overlap the
            // first on the same home.
            process.waitFor();
        }
    }

    private static void askFriend(String uuid, String name) throws Exception {
        JsonObject ask = new JsonObject();
        ask.addProperty("target", "Pat");
        // VeloNet.other creates the asking account and returns its token; the request names the
        // launched account by username.
        VeloNet.post("/v1/friends/request", ask, VeloNet.other(uuid, name));
    }

    private static boolean online(String what) {
        try {
            // Any failure reading the online list counts as not found, so until keeps trying.
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(VeloNet.server.url() + "/v1/online")).build(),
                    HttpResponse.BodyHandlers.ofString()).body().contains(what);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void theWalletLoadsAtSignInAndASecondStartShowsNoOldToasts(@TempDir Path home) throws Exception {
        VeloNet.up();
        VeloNet.server.grant(PAT, "pet_owl");
        Path config = Files.createDirectories(home.resolve(".velo-client/config"));
        // network.json points the launched client at the backend replacement, and pets.json equips
        // the owl granted above.
        Files.writeString(config.resolve("network.json"), "{\"serverUrl\": \"" + VeloNet.server.url() + "\"}");
        Files.writeString(config.resolve("pets.json"), "{\"pet\": \"owl\"}");

        Game first = Game.start(home);
        assertTrue(first.until("tick", () -> online("\"uuid\":\"" + PAT + "\",\"username\":\"Pat\"")
                && online("\"pet\":\"owl\"")), "the owned pet is broadcast: " + first.out);
        askFriend("6b7b6b7b6b7b4b7b8b7b6b7b6b7b6b7b", "Kit");
        assertTrue(first.until("render", () -> first.out.toString().contains("Kit wants to be friends")), first.out.toString());
        first.quit();

        Game second = Game.start(home);
        assertTrue(second.until("tick", () -> online("\"username\":\"Pat\"")), second.out.toString());
        askFriend("7c7c7c7c7c7c4c7c8c7c7c7c7c7c7c7c", "Lou");
        assertTrue(second.until("render", () -> second.out.toString().contains("Lou wants to be friends")), second.out.toString());
        // out holds only the second run's output, so the first request's toast showing here would
        // have come from state saved by the first run.
        assertFalse(second.out.toString().contains("Kit wants to be friends"), "an old toast came back");
        second.quit();
    }
}
