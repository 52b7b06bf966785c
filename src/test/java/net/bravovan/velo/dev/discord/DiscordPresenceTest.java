/*
 * Runs the game in a child JVM whose XDG_RUNTIME_DIR points at a temp directory, where the test
 * binds a Unix socket named discord-ipc-0 and plays the server side of the Discord IPC framing.
 * Each frame is an 8-byte little-endian header (opcode, then body length) followed by UTF-8 JSON,
 * and read and write carry out that framing over a blocking SocketChannel. One test passes an
 * application id. It expects a handshake with opcode 0 carrying that id, answers with a READY
 * dispatch, and then expects a SET_ACTIVITY whose activity has details. The other test removes the
 * id and expects no connection while the child runs.
 */
package net.bravovan.velo.dev.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.main.GameLoader;
import net.minecraft.client.main.MixinWeaver;
import net.minecraft.client.main.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With an application id the presence handshakes and sets details over the Discord socket
 * (a stand-in socket here, found where the code looks: XDG_RUNTIME_DIR); without one it stays idle. On by default,
 * it starts its worker at start-up.
 */
class DiscordPresenceTest {
    /** The game in its own JVM, so the environment variables are its own. */
    public static final class Run {
        /**
         * Entry point of the child JVM. It weaves mixins before the session exists, starts the
         * session and joins a world. It then stays alive for args[0] milliseconds so the presence
         * worker has time to act, and exits with 0 so that waitFor sees it end.
         */
        public static void main(String[] args) throws Exception {
            MixinWeaver.weave();
            Session game = new Session(new PrintStream(System.out, true, StandardCharsets.UTF_8));
            game.start();
            game.play("join");
            Thread.sleep(Long.parseLong(args[0]));
            System.exit(0);
        }
    }

    /**
     * Builds the child command from the current java.home and class path and installs GameLoader
     * as the system class loader. user.home and the game directory are pointed inside dir so the
     * run stays in the temp directory. A null appId removes the variable from the inherited
     * environment instead of leaving whatever the parent had. Output is discarded so a chatty
     * child cannot stall on a full pipe.
     */
    private static Process game(Path dir, String appId, long millis) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djava.system.class.loader=" + GameLoader.class.getName(),
                "-Duser.home=" + dir.resolve("home"),
                "-Dvelo.gameDir=" + dir.resolve("game"), Run.class.getName(), String.valueOf(millis));
        pb.environment().put("XDG_RUNTIME_DIR", dir.toString());
        if (appId == null) pb.environment().remove("VAYXO_DISCORD_APP_ID");
        else pb.environment().put("VAYXO_DISCORD_APP_ID", appId);
        return pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /**
     * Reads one frame. It loops until all 8 header bytes are in, takes the opcode and then the
     * length, and reads exactly that many body bytes. A read of -1 means the peer closed mid-frame
     * and fails the test. The opcode is stored as "_op" in the parsed object so callers can check
     * it next to the payload.
     */
    private static JsonObject read(SocketChannel c) throws Exception {
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        while (head.hasRemaining()) if (c.read(head) < 0) throw new AssertionError("closed");
        head.flip();
        int op = head.getInt();
        ByteBuffer body = ByteBuffer.allocate(head.getInt());
        while (body.hasRemaining()) if (c.read(body) < 0) throw new AssertionError("closed");
        JsonObject json = JsonParser.parseString(new String(body.array(), StandardCharsets.UTF_8)).getAsJsonObject();
        json.addProperty("_op", op);
        return json;
    }

    /**
     * Writes one frame in the same layout. The length is the UTF-8 byte count, not the string
     * length, so non-ASCII JSON is framed correctly. The loop handles a channel write that sends
     * only part of the buffer.
     */
    private static void write(SocketChannel c, int op, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer f = ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(b.length).put(b).flip();
        while (f.hasRemaining()) c.write(f);
    }

    @Test
    void withAnAppIdItHandshakesAndSetsThePresence(@TempDir Path dir) throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(dir.resolve("discord-ipc-0")));
            Process game = game(dir, "4242", 90_000);
            game.onExit().thenRun(() -> { try { server.close(); } catch (Exception e) { } }); // no hang if it never connects
            try (SocketChannel c = server.accept()) {
                JsonObject handshake = read(c);
                assertEquals(0, handshake.get("_op").getAsInt());
                assertEquals("4242", handshake.get("client_id").getAsString());
                // The SET_ACTIVITY frame is expected only after this READY reply to the handshake.
                write(c, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\"}");
                JsonObject set = read(c);
                assertEquals("SET_ACTIVITY", set.get("cmd").getAsString());
                assertTrue(set.getAsJsonObject("args").getAsJsonObject("activity").has("details"), set.toString());
            } finally {
                // Kills the child, which would otherwise sleep out its full 90 seconds.
                game.destroy();
            }
        }
    }

    @Test
    void withoutAnAppIdItStaysIdle(@TempDir Path dir) throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(dir.resolve("discord-ipc-0")));
            // Non-blocking, so accept returns null at once when nothing has connected instead of
            // waiting.
            server.configureBlocking(false);
            Process game = game(dir, null, 4_000);
            // Waits up to 60 s for the child's 4 s run to end; only after it has exited does a
            // null accept show it never connected.
            assertTrue(game.waitFor(60, TimeUnit.SECONDS));
            assertEquals(null, server.accept());
        }
    }
}
