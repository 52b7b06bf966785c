package net.bravovan.velo.dev.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The raw wire of Discord's local RPC: frames are an op, a length, and a JSON body, over
 * a unix socket (Linux/macOS) or a named pipe (Windows).
 */
final class DiscordIpc implements Closeable {

    /**
     * The check is a substring match on the lowercased OS name, so any name containing "win" takes
     * the named-pipe path.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("win");

    /**
     * Exactly one of unix and pipe is non-null; every I/O method picks its transport by testing
     * unix first.
     */
    private final SocketChannel unix;  // or
    private final RandomAccessFile pipe;

    private DiscordIpc(SocketChannel unix, RandomAccessFile pipe) {
        this.unix = unix;
        this.pipe = pipe;
    }

    /**
     * Opens the connection and completes the handshake, or throws the last failure.
     */
    static DiscordIpc open(String clientId) throws IOException {
        // This default is thrown only when no socket file was found for any of the ten indices on
        // Linux/macOS.
        IOException last = new IOException("Discord isn't running");
        // Try ipc-0..ipc-9; the first one that answers READY is used.
        for (int ipc = 0; ipc < 10; ipc++) {
            DiscordIpc conn = null;
            try {
                if (!WINDOWS) {
                    Path socket = null;
                    for (Path dir : socketDirs()) {
                        Path candidate = dir.resolve("discord-ipc-" + ipc);
                        if (Files.exists(candidate)) { socket = candidate; break; }
                    }
                    // A missing socket file is skipped without recording a failure, so a real
                    // error from an earlier index stays as the one thrown.
                    if (socket == null) continue; // Discord isn't up on this one
                    SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
                    channel.connect(UnixDomainSocketAddress.of(socket));
                    conn = new DiscordIpc(channel, null);
                } else {
                    conn = new DiscordIpc(null, new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + ipc, "rw"));
                }
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", clientId);
                conn.write(0, handshake);
                JsonObject ready = conn.read();
                // A body that is not a JSON object reads as null, and a null or missing evt counts
                // as "", so both are treated as not READY.
                String event = ready != null && ready.has("evt") && !ready.get("evt").isJsonNull()
                        ? ready.get("evt").getAsString() : "";
                if ("READY".equals(event)) return conn;
                // A non-READY answer closes this connection and moves on to the next index without
                // replacing the last failure.
                conn.close();
            } catch (IOException e) {
                last = e;
                // Closing here keeps a failed handshake from leaking the socket or pipe handle.
                if (conn != null) conn.close();
            }
        }
        throw last;
    }

    // The directories a Discord socket may live in: each runtime/temp dir itself and the
    // flatpak, snap and Vesktop-flatpak subfolders under it, then /tmp.
    private static List<Path> socketDirs() {
        List<Path> dirs = new ArrayList<>();
        // Each set variable adds four candidates in this order, so an earlier variable's folders
        // are searched first and duplicates are harmless.
        for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String v = System.getenv(env);
            if (v == null || v.isBlank()) continue;
            Path base = Path.of(v);
            dirs.add(base);
            dirs.add(base.resolve("app/com.discordapp.Discord")); // Discord under flatpak
            dirs.add(base.resolve("snap.discord"));               // the snap
            dirs.add(base.resolve(".flatpak/dev.vencord.Vesktop/xdg-run")); // Vesktop under flatpak
        }
        dirs.add(Path.of("/tmp"));
        return dirs;
    }

    /** Replaces the presence ({@code null} clears it). */
    void setActivity(JsonObject activity) throws IOException {
        JsonObject args = new JsonObject();
        // The pid is sent even when clearing, because the frame still needs args to be complete.
        args.addProperty("pid", ProcessHandle.current().pid());
        if (activity != null) args.add("activity", activity);

        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "SET_ACTIVITY");
        frame.add("args", args);
        // A fresh nonce per command means two identical activities still form distinct requests.
        frame.addProperty("nonce", UUID.randomUUID().toString());
        write(1, frame);
        // The reply is read and discarded so its bytes don't sit in the stream ahead of a later
        // read.
        read(); // the reply
    }

    private void write(int op, JsonObject body) throws IOException {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The header is two little-endian 32-bit ints, op then byte length. A 10-byte body from op
        // 1 starts 01 00 00 00 0A 00 00 00.
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // The flip sets the limit to the written size. That size equals the capacity, so the whole
        // array is the frame.
        frame.putInt(op).putInt(payload.length).put(payload).flip();
        if (unix != null) {
            while (frame.hasRemaining()) unix.write(frame);
        } else {
            // The pipe path writes the whole backing array in one call, which is exact only
            // because the buffer was sized to the frame.
            pipe.write(frame.array());
        }
    }

    /** One frame, or {@code null} when its body isn't a JSON object. */
    private JsonObject read() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        readFully(header.array());
        header.getInt(); // op, unused
        int length = header.getInt();
        // The length must be 0 to 1 MiB (1,048,576 bytes). This stops a corrupt header from
        // forcing a huge allocation.
        if (length < 0 || length > 1 << 20) throw new IOException("bad Discord frame");
        byte[] body = new byte[length];
        readFully(body);
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void readFully(byte[] into) throws IOException {
        int off = 0;
        while (off < into.length) {
            int n = unix != null
                    ? unix.read(ByteBuffer.wrap(into, off, into.length - off))
                    : pipe.read(into, off, into.length - off);
            // End of stream partway through a frame becomes an IOException, so the loop drops and
            // reopens the connection.
            if (n < 0) throw new IOException("Discord closed the connection");
            off += n;
        }
    }

    @Override
    public void close() {
        try {
            if (unix != null) unix.close();
            if (pipe != null) pipe.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
