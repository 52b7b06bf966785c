/*
 * Runs the bridge's network side jobs on a shared executor, off the calling thread. It times
 * servers with a minimal status handshake, fetches packs into a local downloads folder and keeps
 * only files whose SHA-1 matches, and warms DNS and connections to hosts. answerPings and
 * preconnect both use statusPing, which returns -1 on any failure. answerPings builds its reply on
 * the pool and posts the send back through method_1551().execute.
 */
package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;

/** Les tâches réseau que le bridge fait en arrière-plan : ping des serveurs, pré-chargement des
 *  packs (vérifiés par sha1) et pré-connexion. */
@Environment(EnvType.CLIENT)
final class BridgeNetTools {

    /**
     * Each submitted task gets its own virtual thread, so a slow download or ping does not hold up
     * the others.
     */
    private static final ExecutorService POOL = Executors.newVirtualThreadPerTaskExecutor();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes, checked against the running total while streaming.
     */
    private static final long MAX_PACK_BYTES = 256L * 1024 * 1024;

    private BridgeNetTools() {}

    static void answerPings(String nonce, JsonArray servers) {
        POOL.submit(() -> {
            JsonObject results = new JsonObject();
            int n = 0;
            for (JsonElement e : servers) {
                // Only the first 16 entries are pinged: n reaches 16 after the sixteenth, so the
                // seventeenth breaks. Duplicate addresses share one key, and the later result
                // overwrites the earlier one.
                if (n++ >= 16) break;
                String server = e.getAsString();
                results.addProperty(server, statusPing(server));
            }
            JsonObject answer = VeloBridgeClient.message("ping_result");
            answer.addProperty("nonce", nonce);
            answer.add("results", results);
            // The reply is built on the virtual thread, but BridgeNet.send is handed to
            // method_1551().execute rather than called from the pool.
            class_310.method_1551().execute(() -> BridgeNet.send(answer.toString()));
        });
    }

    static void precache(JsonArray packs) {
        for (JsonElement e : packs) {
            JsonObject p = e.getAsJsonObject();
            String id = VeloBridgeClient.str(p, "id", "");
            String url = VeloBridgeClient.str(p, "url", "");
            String sha1 = VeloBridgeClient.str(p, "sha1", "").toLowerCase(Locale.ROOT);
            // The hash is lowercased so it can equal the lowercase hex that sha1() returns.
            // Entries are skipped silently unless they have 40 hex digits, an http or https URL
            // and a parseable UUID id.
            if (!sha1.matches("[0-9a-f]{40}")) continue;
            if (!url.startsWith("https://") && !url.startsWith("http://")) continue;
            UUID uuid;
            try { uuid = UUID.fromString(id); } catch (IllegalArgumentException ex) { continue; }
            POOL.submit(() -> download(uuid, url, sha1));
        }
    }

    /** Télécharge dans `downloads/<id>/<sha1>` ; le fichier n'est gardé que si son sha1 correspond. */
    private static void download(UUID id, String url, String sha1) {
        Path dir = FabricLoader.getInstance().getGameDir().resolve("downloads").resolve(id.toString());
        Path target = dir.resolve(sha1);
        try {
            if (Files.exists(target) && sha1(target).equals(sha1)) return;
            Files.createDirectories(dir);
            // Data is streamed to a temporary name beside the target and moved only after the hash
            // check, so a partial download never sits under the final name.
            Path tmp = dir.resolve(sha1 + ".velo-tmp");
            HttpResponse<InputStream> r = HTTP.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(3)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (r.statusCode() != 200) return;
            try (InputStream in = r.body(); OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                long total = 0;
                for (int read; (read = in.read(buf)) > 0; ) {
                    total += read;
                    // The limit is tested before each write, so no more than 256 MiB reach the
                    // temporary file before the IOException falls into the catch below.
                    if (total > MAX_PACK_BYTES) throw new IOException("pack larger than 256 MB");
                    out.write(buf, 0, read);
                }
            }
            if (!sha1(tmp).equals(sha1)) {
                Files.deleteIfExists(tmp);
                BravoVan.LOGGER.info("Velo Bridge: pre-downloaded pack didn't match its sha1, dropped");
                return;
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            BravoVan.LOGGER.debug("Velo Bridge: pack pre-download failed", ex);
        }
    }

    static void preconnect(JsonArray hosts) {
        for (JsonElement e : hosts) {
            String host = e.getAsString();
            POOL.submit(() -> {
                try {
                    // The name is resolved first, with any :port suffix stripped, to prime DNS.
                    // The status ping then opens a real connection. Both outcomes are discarded.
                    InetAddress.getAllByName(host.replaceFirst(":\\d+$", ""));
                    statusPing(host);
                } catch (Exception ignored) {}
            });
        }
    }

    /** Server List Ping minimal : handshake + status, et le temps du pong en ms (-1 si muet). */
    static int statusPing(String server) {
        String host = server.replaceFirst(":\\d+$", "");
        // A trailing :digits part sets the port, otherwise 25565 is used. For example,
        // "host:25566" gives host "host" and port 25566.
        int port = server.matches(".*:\\d+$") ? Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)) : 25565;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            // The connect and each read wait at most 3000 ms, so a silent server produces -1
            // within those bounds.
            socket.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(hs);
            writeVarInt(h, 0); // paquet handshake
            writeVarInt(h, -1); // protocole bidon : un ping n'a pas de session
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(h, hostBytes.length);
            h.write(hostBytes);
            h.writeShort(port);
            writeVarInt(h, 1); // next state : status
            writeVarInt(out, hs.size());
            out.write(hs.toByteArray());
            out.write(new byte[]{1, 0}); // status request
            int len = readVarInt(in);
            // The clock starts only after the status reply has been read, so the figure covers
            // just the ping/pong round trip.
            in.skipNBytes(len); // le status JSON : on ne veut que le chrono
            long start = System.nanoTime();
            // Length 9 is one byte of packet id plus the eight-byte long written next.
            out.write(new byte[]{9, 1}); // ping : longueur 9, paquet 1, payload = le temps de départ
            out.writeLong(start);
            // The pong's length and packet id are read and ignored, then its eight-byte payload. A
            // short reply ends in the catch and returns -1.
            readVarInt(in);
            readVarInt(in);
            in.readLong();
            return (int) ((System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Emits seven bits per byte, low bits first, with the top bit set when more bytes follow. For
     * example, 300 becomes 0xAC 0x02. The shift is unsigned, so -1 ends as four 0xFF bytes and a
     * final 0x0F.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * Reverses writeVarInt by OR-ing in seven bits at each step of 7. If a fifth byte still has
     * its top bit set, position reaches 35 and the IOException is thrown.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0, position = 0;
        do {
            byte b = in.readByte();
            value |= (b & 0x7F) << position;
            if ((b & 0x80) == 0) return value;
            position += 7;
        } while (position < 32);
        throw new IOException("VarInt too big");
    }

    private static String sha1(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int read; (read = in.read(buf)) > 0; ) digest.update(buf, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
