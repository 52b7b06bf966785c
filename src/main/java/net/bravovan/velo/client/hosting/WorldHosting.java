package net.bravovan.velo.client.hosting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;

/**
 * Host a singleplayer world through the Velo relay so friends can join it
 * without port-forwarding.
 *
 * <p>The host keeps one <em>outbound</em> control link to the relay. When a
 * guest joins, the relay announces a stream on that link and the host opens a
 * fresh outbound connection to the relay, splicing it byte for byte into the
 * world's own LAN port ({@link HostCompat#open} picks a free port when the
 * world isn't open yet).</p>
 *
 * <p>Guests connect to the relay with the ticket the Velo server issued and are
 * piped into a local loopback port that Minecraft joins. Velo joins at the TCP
 * layer and never reads a byte of Minecraft traffic.</p>
 */
@Environment(EnvType.CLIENT)
public final class WorldHosting {
    private WorldHosting() {}

    @Environment(EnvType.CLIENT)
    public record Hosted(String id, String name, boolean friendsCanJoin, boolean online,
                         int guests, String code, List<String[]> allowed,
                         String visibility, int maxPlayers) {}

    /** A public world from Discover. */
    @Environment(EnvType.CLIENT)
    public record Listed(String id, String name, String description, String hostUuid,
                         String hostName, String version, int guests, int maxPlayers,
                         boolean ask) {}

    /** A partner server from the featured list on Discover. */
    @Environment(EnvType.CLIENT)
    public record Partner(String id, String name, String address, String description,
                          String versions, int accent, boolean online, int players,
                          int max, String iconUrl, String rewardText, String rewardCape) {}

    @Environment(EnvType.CLIENT)
    public record Knock(String uuid, String username, long at) {}

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Task {
        void run() throws Exception;
    }

    /** The Velo Client version without build metadata, sent when opening and
     *  joining worlds. */
    private static final String CLIENT = net.fabricmc.loader.api.FabricLoader.getInstance()
            .getModContainer("velo-client")
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString().replaceAll("\\+.*", ""))
            .orElse("0");

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm");
    private static final int KEEP_BACKUPS = 5;

    private static volatile Hosted hosted;
    private static volatile String hostKey, relayHost;
    private static volatile int relayPort;
    private static volatile int lanPort;
    private static volatile java.net.Socket control;
    private static volatile boolean hosting;

    /** Knocks received while hosting, newest last. */
    private static final List<Knock> KNOCKS = new CopyOnWriteArrayList<>();
    /** Human-readable state of the relay link; empty while it's healthy. */
    private static volatile String lastStatus = "";

    public static boolean hosting() { return hosting; }
    public static Hosted hosted() { return hosted; }
    public static String status() { return lastStatus; }
    public static List<Knock> knocks() { return List.copyOf(KNOCKS); }

    /** True when there's a local integrated server to host. */
    public static boolean canHost() {
        // Hosting needs an integrated server. This returns false on a remote server or in the
        // menus.
        return HostCompat.server() != null;
    }

    /** The players in your world. */
    public static List<String> players() {
        return HostCompat.players();
    }

    // ── REST (mirrors VeloServerClient — same session) ──────────────────────────

    private static HttpRequest.Builder request(String path) {
        String base = VeloServerClient.serverBaseUrl(), t = VeloServerClient.sessionToken();
        // Every authenticated call fails fast until both a base URL and a session token exist.
        if (base == null || t == null)
            throw new IllegalStateException("Not connected to the Velo Network yet");
        return HttpRequest.newBuilder(java.net.URI.create(base + path))
                .timeout(java.time.Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + t);
    }

    private static JsonObject call(String path, JsonObject body) throws Exception {
        var b = request(path);
        HttpRequest req = body == null ? b.GET().build()
                : b.header("Content-Type", "application/json")
                   .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> res = VeloServerClient.HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        JsonObject json = res.body().isBlank() ? new JsonObject()
                : JsonParser.parseString(res.body()).getAsJsonObject();
        // The body is parsed before the status check, so an error reply that isn't a JSON object
        // throws a parse error instead of the HTTP status.
        if (res.statusCode() / 100 != 2)
            throw new IOException(json.has("error") ? json.get("error").getAsString()
                    : "HTTP " + res.statusCode());
        return json;
    }

    private static Hosted parse(JsonObject w) {
        List<String[]> allowed = new ArrayList<>();
        if (w.has("allowed")) for (var e : w.getAsJsonArray("allowed")) {
            var o = e.getAsJsonObject();
            allowed.add(new String[]{ o.get("uuid").getAsString(), o.get("username").getAsString() });
        }
        // Missing fields fall back: no code gives null, no visibility gives "friends", and no
        // maxPlayers gives 10. An empty allowed list is used when it is absent.
        return new Hosted(w.get("id").getAsString(), w.get("name").getAsString(),
                w.get("friendsCanJoin").getAsBoolean(), w.get("online").getAsBoolean(),
                w.get("guests").getAsInt(),
                w.has("code") && !w.get("code").isJsonNull() ? w.get("code").getAsString() : null,
                allowed,
                w.has("visibility") ? w.get("visibility").getAsString() : "friends",
                w.has("maxPlayers") ? w.get("maxPlayers").getAsInt() : 10);
    }

    private static void async(Task work, java.util.function.Consumer<String> done) {
        Thread.ofVirtual().name("velo-world-hosting").start(() -> {
            String error = null;
            // Exceptions without a message fall back to toString, so done never gets null for a
            // failure.
            try { work.run(); } catch (Exception e) { error = e.getMessage() == null ? e.toString() : e.getMessage(); }
            String result = error;
            // The result is handed back through the client's executor, so done runs on the game
            // thread, never on this virtual thread.
            class_310.method_1551().execute(() -> done.accept(result));
        });
    }

    // ── Hosting ─────────────────────────────────────────────────────────────────

    /** Publish the open world. {@code done} gets null, or the error. */
    public static void start(boolean friendsCanJoin, java.util.function.Consumer<String> done) {
        start(friendsCanJoin, "friends", done);
    }

    /** @param visibility who can find and join the world */
    public static void start(boolean friendsCanJoin, String visibility, java.util.function.Consumer<String> done) {
        if (HostCompat.server() == null) {
            done.accept("Open a singleplayer world first");
            return;
        }
        if (!NameStyles.plus()) {
            done.accept("Hosting worlds is part of Velo+ (joining is free)");
            return;
        }
        String name = HostCompat.worldName();
        // The port probe, the reachability check and the backup all block, so
        // they run on a virtual thread instead of the render thread.
        async(() -> {
            if (!HostCompat.published()) {
                int port;
                // The OS picks a free ephemeral port and the probe socket is closed again before
                // the world opens on it. The port is only known to be free at probe time.
                try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
                    port = probe.getLocalPort();
                }
                CompletableFuture<Boolean> opened = new CompletableFuture<>();
                final int chosen = port;
                // Opening the world itself is dispatched to the client thread.
                class_310.method_1551().execute(() -> opened.complete(HostCompat.open(chosen, false)));
                if (!opened.get()) throw new IOException("Couldn't open the world");
                // lanPort is only set after a successful open, so openGuest never falls back to a
                // port that failed.
                lanPort = port;
            } else {
                lanPort = HostCompat.port();
            }
            // The world must answer on loopback before it is listed, because guests are spliced
            // into exactly this port.
            if (!reachable(lanPort)) throw new IOException(
                    "The world is open to LAN, but not on a port Velo can reach - turn off "
                            + "other world hosting (like Essential's) and try again");
            // The backup runs before the world is announced to the server, so no guest can be
            // admitted before the snapshot.
            backup();
            JsonObject body = new JsonObject();
            body.addProperty("name", name);
            body.addProperty("version", ClientCompat.minecraftVersion());
            body.addProperty("friendsCanJoin", friendsCanJoin);
            body.addProperty("visibility", visibility);
            body.add("mods", WorldMods.toJson(WorldMods.content()));
            body.addProperty("client", CLIENT);
            JsonObject answer = call("/v1/worlds/open", body);

            // These fields must be set before hosting turns true and the control thread starts,
            // because controlLoop reads them straight away.
            hostKey    = answer.get("hostKey").getAsString();
            relayHost  = answer.get("relayHost").getAsString();
            relayPort  = answer.get("relayPort").getAsInt();
            hosted     = parse(answer);
            hosting    = true;

            // A platform daemon thread carries the long-lived control loop and never keeps the JVM
            // alive at exit.
            Thread.ofPlatform().daemon().name("velo-world-control").start(WorldHosting::controlLoop);
        }, done);
    }

    /** Kick the guests, drop the control link, unlist. */
    public static void stop(java.util.function.Consumer<String> done) {
        // The flag is cleared before the socket is closed so the control loop's catch sees it and
        // returns instead of reconnecting.
        hosting = false;
        closeQuietly(control);
        // Kick every guest (but not yourself) while the world is still running.
        for (String player : HostCompat.players()) {
            if (player.equals(HostCompat.selfName())) continue;
            HostCompat.command("kick " + player + " The host closed the world");
        }
        hosted = null;
        KNOCKS.clear();
        // The local state is already cleared before this request, so a failed close call leaves
        // the client not hosting either way.
        async(() -> call("/v1/worlds/close", new JsonObject()), done);
    }

    /**
     * The hosted world went away under us — drop the hosting link and unlist.
     * The server call runs off-thread so leaving the world never blocks.
     */
    public static void onWorldLeft() {
        // This returns at once when not hosting, so repeated world-leave events are harmless.
        if (!hosting) return;
        hosting = false;
        closeQuietly(control); // stop pipes now; the HTTP call below is best-effort
        hosted  = null;
        try {
            // The close request is fire-and-forget. Its errors and thread-start errors are both
            // swallowed so leaving a world never throws.
            Thread.ofVirtual().start(() -> {
                try { call("/v1/worlds/close", new JsonObject()); }
                catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    // ── The control link ────────────────────────────────────────────────────────

    /**
     * One persistent outbound connection to the relay. "OPEN stream name" from it
     * means someone is joining: open a fresh connection to the relay with
     * "DATA hostKey stream" and pipe it into the world's own LAN port.
     */
    private static void controlLoop() {
        long backoff = 1_000;
        while (hosting) {
            try (var socket = new java.net.Socket()) {
                socket.connect(new java.net.InetSocketAddress(relayHost, relayPort), 10_000);
                socket.setTcpNoDelay(true);
                // The live socket is published so stop and onWorldLeft can close it. Closing it
                // makes the blocked read below fail, which ends this loop.
                control = socket;
                var out = socket.getOutputStream();
                out.write(("HOST " + hostKey + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.flush();
                var in = new java.io.BufferedInputStream(socket.getInputStream());
                String hello = readLine(in);
                if (hello == null || !hello.startsWith("OK")) throw new IOException("Relay said: " + hello);
                lastStatus = "";
                // The backoff resets only after the relay has answered OK, so a relay that accepts
                // connections but refuses the key keeps backing off.
                backoff = 1_000;
                // Heartbeat: a dead path would otherwise hold the link open forever.
                socket.setSoTimeout(30_000);
                var pinger = Thread.ofVirtual().start(() -> {
                    try {
                        while (!socket.isClosed()) {
                            Thread.sleep(20_000);
                            // Writes go through the shared stream under its lock so a PING can't
                            // interleave with another write on the control link.
                            synchronized (out) {
                                out.write("PING\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
                                out.flush();
                            }
                        }
                    } catch (Exception ignored) {}
                });

                String line;
                // hosting is checked again before every line, so stop takes effect at the next
                // line or timeout even if the close races.
                while (hosting && (line = readLineKeepAlive(in, socket)) != null) {
                    if (line.startsWith("OPEN ")) {
                        // The format is "OPEN <stream> [name]". A bare "OPEN " leaves no stream
                        // token and makes parts[1] throw, which drops the link and reconnects.
                        String[] parts = line.split(" ");
                        final String stream = parts[1];
                        final String who = parts.length > 2 ? parts[2] : "A friend";
                        // Each guest gets its own virtual thread, so a slow connect never stalls
                        // the control loop.
                        Thread.ofVirtual().name("velo-world-guest").start(() -> openGuest(stream, who));
                    }
                }
                pinger.interrupt();
            } catch (Exception e) {
                // If hosting was turned off, the exception came from the deliberate close, so the
                // loop exits without setting a reconnect status.
                if (!hosting) return;
                lastStatus = "Reconnecting to the Velo relay... (" + e.getMessage() + ")";
                BravoVan.LOGGER.debug("World Hosting relay link dropped", e);
            }
            // Exponential backoff between reconnect attempts, capped at 30 seconds.
            if (!hosting) return;
            // Waits grow 1, 2, 4, 8 and 16 seconds, then stay at 30. An interrupt ends the loop.
            try { Thread.sleep(backoff); } catch (InterruptedException e) { return; }
            backoff = Math.min(30_000, backoff * 2);
        }
    }

    /** readLine that survives SO_TIMEOUT: a timeout just means a quiet stretch. */
    private static String readLineKeepAlive(java.io.InputStream in, java.net.Socket s) throws IOException {
        while (true) {
            try {
                return readLine(in);
            } catch (java.net.SocketTimeoutException t) {
                // A timeout while the socket is open and hosting continues is treated as silence
                // and the read is retried. Otherwise null ends the line loop.
                if (s.isClosed() || !hosting) return null;
                // Otherwise just a quiet stretch; the pinger keeps things honest.
            }
        }
    }

    /** Is the world answering at its port? Probed over loopback on the host's
     *  own machine. */
    private static boolean reachable(int port) {
        // Anything outside 1 to 65535 is unreachable by definition. This also covers a port of 0
        // or -1 reported when nothing is published.
        if (port <= 0 || port > 65535) return false;
        try (var probe = new java.net.Socket()) {
            probe.connect(new java.net.InetSocketAddress(
                    java.net.InetAddress.getLoopbackAddress(), port), 2_000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One guest: connect out to the Velo relay, connect in to the world's own
     * LAN port, and move bytes until either side goes away. The two streams are
     * spliced together — Velo never decodes Minecraft traffic.
     */
    private static void openGuest(String stream, String who) {
        var relay  = new java.net.Socket();
        var world  = new java.net.Socket();
        try {
            // A port the world is published on now takes priority over the lanPort remembered at
            // start.
            int worldPort = HostCompat.published() && HostCompat.port() > 0
                    ? HostCompat.port() : lanPort;
            world.connect(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), worldPort), 5_000);
            world.setTcpNoDelay(true);

            // The world connection is made first, so an unreachable world fails before the relay
            // is told about the stream.
            relay.connect(new java.net.InetSocketAddress(relayHost, relayPort), 10_000);
            relay.setTcpNoDelay(true);
            relay.getOutputStream().write(("DATA " + hostKey + " " + stream + "\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            relay.getOutputStream().flush();

            toast("Joining your world", who + " is connecting");
            // The data link carries no greeting back, so the raw input stream can be piped
            // directly.
            pipe(relay, relay.getInputStream(), world);
        } catch (IOException e) {
            BravoVan.LOGGER.warn("World Hosting: couldn't let {} in", who, e);
            toast("Couldn't let " + who + " in",
                    e.getMessage() == null ? "Connection failed" : e.getMessage());
            // Both sockets are closed on failure. Closing one that never connected is harmless.
            closeQuietly(relay);
            closeQuietly(world);
        }
    }

    /** Splice two sockets: bytes flow both ways until one side closes. */
    static void pipe(java.net.Socket a, java.io.InputStream aIn, java.net.Socket b) throws IOException {
        // Reuse the BUFFERED stream the peer line was read from — a fresh getInputStream
        // on `a` would drop anything that arrived with the peer's line, cutting the link.
        var bIn = b.getInputStream();
        // The back thread copies b into a while this thread copies a into b. Each copy closes both
        // sockets when it ends, so the other direction's blocked read fails and finishes too.
        Thread back = Thread.ofVirtual().start(() -> copy(bIn, a, b));
        copy(aIn, b, a);
        // The join is capped at five seconds. By now both sockets are already closed, so the back
        // copy only has to notice it.
        try { back.join(5_000); } catch (InterruptedException ignored) {}
    }

    private static void copy(java.io.InputStream in, java.net.Socket to, java.net.Socket other) {
        byte[] buffer = new byte[32 * 1024];
        try {
            java.io.OutputStream out = to.getOutputStream();
            int read;
            // Blocking reads return -1 at end of stream and never 0 here, because the buffer is
            // not empty.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // The flush after every chunk keeps game packets from waiting in a buffer.
                out.flush();
            }
        } catch (IOException ignored) {
            // Either side closed. Fall through and shut both.
        } finally {
            closeQuietly(to);
            closeQuietly(other);
        }
    }

    /** One line a byte at a time — the greeting must not swallow game traffic. */
    static String readLine(java.io.InputStream in) throws IOException {
        // Bytes are read one at a time and never ahead, so anything the peer sends after its line
        // stays in the stream for the pipe. Each byte becomes one char, so only single-byte text
        // comes through unchanged.
        var sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            // The newline ends the line and the text is trimmed, so a trailing "\r" from the relay
            // is dropped as well.
            if (c == '\n') return sb.toString().trim();
            // The check runs before the append, so the line is refused once it already holds 257
            // characters without a newline.
            if (sb.length() > 256) throw new IOException("line too long");
            sb.append((char) c);
        }
        // At end of stream, a partial line is returned untrimmed, and null is returned only when
        // nothing was read.
        return sb.isEmpty() ? null : sb.toString();
    }

    static void closeQuietly(java.net.Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    // ── Auto-backup ─────────────────────────────────────────────────────────────

    public static java.nio.file.Path backupDir() {
        return VeloPaths.root().resolve("world-backups");
    }

    /**
     * Snapshot the world before any guest can touch it — zipped, stamped, last
     * {@value #KEEP_BACKUPS} kept. Run quiesce-style (save off, flush, zip, on)
     * so the archive is a consistent state, not a half-written chunk write.
     */
    private static void backup() {
        java.nio.file.Path folder = HostCompat.worldFolder();
        String name = HostCompat.worldName();
        // This return happens before save-off, so it never leaves saving disabled.
        if (folder == null || name == null) return; // can't locate it — never block hosting on a backup
        try {
            HostCompat.command("save-off");
            HostCompat.command("save-all flush");
            // The fixed pause stands in for a completion signal that the save commands don't
            // return.
            Thread.sleep(1_500); // give the flush a moment to land in the files

            // Runs of other characters collapse into one dash, for example "My World!" becomes
            // "My-World-".
            String safe = name.replaceAll("[^A-Za-z0-9_-]+", "-");
            java.nio.file.Files.createDirectories(backupDir());
            // The stamp goes from year to minute, so name order matches age and the reverse sort
            // below lists the newest first. Two backups in the same minute would share a name.
            java.nio.file.Path zip = backupDir().resolve(safe + "_" + STAMP.format(java.time.LocalDateTime.now()) + ".zip");

            java.nio.file.Path root = folder.toAbsolutePath().normalize();
            try (var out = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(zip));
                 var files = java.nio.file.Files.walk(root)) {
                for (var file : files.filter(java.nio.file.Files::isRegularFile).toList()) {
                    String entry = root.relativize(file).toString().replace('\\', '/');
                    // The running game keeps session.lock open, so it is left out of the archive.
                    if (entry.equals("session.lock")) continue; // the running game owns it
                    out.putNextEntry(new java.util.zip.ZipEntry(safe + "/" + entry));
                    // Files that vanish or lock mid-walk shouldn't sink the whole backup.
                    try { java.nio.file.Files.copy(file, out); } catch (java.io.IOException ignored) {}
                    out.closeEntry();
                }
            }

            // Rotate: keep the newest few of this world's backups.
            try (var old = java.nio.file.Files.list(backupDir())) {
                List<java.nio.file.Path> mine = old
                        .filter(p -> p.getFileName().toString().startsWith(safe + "_"))
                        .sorted(java.util.Comparator.reverseOrder()).toList();
                // Everything after the first five, newest first, is deleted. With five or fewer
                // backups nothing is removed.
                for (int i = KEEP_BACKUPS; i < mine.size(); i++)
                    java.nio.file.Files.deleteIfExists(mine.get(i));
            }
        } catch (Exception e) {
            BravoVan.LOGGER.warn("World backup before hosting failed", e);
        } finally {
            // Saving is switched back on in finally, whether the zip succeeded or failed.
            HostCompat.command("save-on"); // never leave the world frozen
        }
    }

    // ── Whitelist management ────────────────────────────────────────────────────

    /** Re-read the whitelist from the server. */
    public static void refresh(java.util.function.Consumer<String> done) {
        async(() -> {
            JsonObject r = call("/v1/worlds/mine", null);
            if (r.has("world") && r.get("world").isJsonObject())
                hosted = parse(r.getAsJsonObject("world"));
        }, done);
    }

    public static void invite(String uuid, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        // Each settings call replaces hosted with the server's answer, so local state follows what
        // the server accepted.
        async(() -> hosted = parse(call("/v1/worlds/invite", body)), done);
    }

    public static void inviteParty(java.util.function.Consumer<String> done) {
        async(() -> hosted = parse(call("/v1/worlds/invite-party", new JsonObject())), done);
    }

    public static void remove(String uuid, String username, boolean ban,
                              java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("ban", ban);
        if (username != null)
            HostCompat.command("kick " + username + (ban ? " Banned by the host" : " Removed by the host"));
        async(() -> hosted = parse(call("/v1/worlds/remove", body)), done);
    }

    /** Let friends join without asking you. */
    public static void setFriendsCanJoin(boolean value, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("friendsCanJoin", value);
        async(() -> hosted = parse(call("/v1/worlds/settings", body)), done);
    }

    public static void setVisibility(String visibility, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("visibility", visibility);
        async(() -> hosted = parse(call("/v1/worlds/settings", body)), done);
    }

    public static void setMaxPlayers(int max, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("maxPlayers", max);
        async(() -> hosted = parse(call("/v1/worlds/settings", body)), done);
    }

    // ── Discover ────────────────────────────────────────────────────────────────

    /** Every public world; fetched without the session token. */
    public static void discover(java.util.function.Consumer<List<Listed>> done) {
        // Discover sends no token. On any error, done still gets the entries parsed so far, which
        // may be an empty list.
        Thread.ofVirtual().start(() -> {
            List<Listed> out = new ArrayList<>();
            try {
                String base = VeloServerClient.serverBaseUrl();
                HttpResponse<String> res = VeloServerClient.HTTP.send(
                        HttpRequest.newBuilder(java.net.URI.create(base + "/v1/worlds/public"))
                                .timeout(java.time.Duration.ofSeconds(15)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                for (var e : com.google.gson.JsonParser.parseString(res.body())
                        .getAsJsonObject().getAsJsonArray("worlds")) {
                    var w = e.getAsJsonObject();
                    out.add(new Listed(w.get("id").getAsString(), w.get("name").getAsString(),
                            w.has("description") && !w.get("description").isJsonNull() ? w.get("description").getAsString() : "",
                            w.get("host").getAsString(), w.get("hostName").getAsString(),
                            w.get("version").getAsString(), w.get("guests").getAsInt(),
                            w.get("maxPlayers").getAsInt(), w.get("ask").getAsBoolean()));
                }
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Couldn't load Discover", e);
            }
            class_310.method_1551().execute(() -> done.accept(out));
        });
    }

    /** The last-fetched partner servers, kept in memory so they can be shown
     *  without fetching on the render thread. Refreshed in the background. */
    private static volatile java.util.List<Partner> partnerCache = java.util.List.of();
    private static volatile long partnersFetchedAt;
    private static volatile boolean partnersLoading;

    /** The cached partner servers, refreshing in the background when stale. Never
     *  blocks — safe to call from the render thread. */
    public static java.util.List<Partner> partnersCached() {
        long now = System.currentTimeMillis();
        // A fetch starts at most every 120 seconds. The time is stamped before the fetch, so a
        // failing endpoint is also retried only every two minutes.
        if (!partnersLoading && now - partnersFetchedAt > 120_000) {
            partnersLoading = true;
            partnersFetchedAt = now;
            // The callback only clears the loading flag. The cache itself is replaced inside
            // partners.
            partners(list -> partnersLoading = false);
        }
        return partnerCache;
    }

    /** Fetch the partner servers; no session token is sent. */
    public static void partners(java.util.function.Consumer<java.util.List<Partner>> done) {
        Thread.ofVirtual().start(() -> {
            List<Partner> out = new ArrayList<>();
            try {
                String base = VeloServerClient.serverBaseUrl();
                HttpResponse<String> res = VeloServerClient.HTTP.send(
                        HttpRequest.newBuilder(java.net.URI.create(base + "/v1/partners"))
                                .timeout(java.time.Duration.ofSeconds(15)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                for (var e : com.google.gson.JsonParser.parseString(res.body())
                        .getAsJsonObject().getAsJsonArray("partners")) {
                    var o = e.getAsJsonObject();
                    String accent = o.has("accent") && !o.get("accent").isJsonNull()
                            ? o.get("accent").getAsString() : null;
                    String id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsString() : "";
                    // The icon URL carries the server's icon value as a version parameter.
                    String icon = o.has("icon") && !o.get("icon").isJsonNull()
                            ? (base + "/v1/partners/icon/" + id + "?v=" + o.get("icon").getAsString()) : null;
                    String rewardText = null, rewardCape = null;
                    if (o.has("reward") && o.get("reward").isJsonObject()) {
                        var r = o.getAsJsonObject("reward");
                        rewardText = r.has("text") ? r.get("text").getAsString() : null;
                        if (r.has("items") && r.get("items").isJsonArray())
                            for (var it : r.getAsJsonArray("items"))
                                if (it.getAsString().startsWith("cape_")) rewardCape = it.getAsString();
                    }
                    out.add(new Partner(id, o.get("name").getAsString(),
                            o.get("address").getAsString(),
                            o.has("description") && !o.get("description").isJsonNull() ? o.get("description").getAsString() : "",
                            o.has("versions") && !o.get("versions").isJsonNull() ? o.get("versions").getAsString() : "",
                            accent == null ? 0x000000 : (0xFF000000 | Integer.parseInt(accent.substring(1), 16)),
                            o.has("online") && o.get("online").getAsBoolean(),
                            o.has("players") ? o.get("players").getAsInt() : 0,
                            o.has("max") ? o.get("max").getAsInt() : 0,
                            icon, rewardText, rewardCape));
                }
                // The cache is only replaced after the whole list parsed. A failure keeps the old
                // entries, while done still receives whatever was parsed.
                partnerCache = java.util.List.copyOf(out);
                partnersFetchedAt = System.currentTimeMillis();
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Couldn't load partner servers", e);
            }
            class_310.method_1551().execute(() -> done.accept(out));
        });
    }

    // ── Knocking ────────────────────────────────────────────────────────────────

    /** Ask into a world that isn't letting you in on its own. */
    public static void ask(String worldId, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("world", worldId);
        async(() -> {
            boolean allowed = call("/v1/worlds/ask", body).get("allowed").getAsBoolean();
            // An immediate allow starts the join. That join's own result is dropped, so only the
            // ask outcome reaches done.
            if (allowed) class_310.method_1551().execute(() -> join(worldId, e -> {}));
        }, done);
    }

    /** Turn the private-world join code on or off; the new code comes back. */
    public static void code(boolean enabled, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("enabled", enabled);
        async(() -> hosted = parse(call("/v1/worlds/code", body)), done);
    }

    /** Let a knocker in. */
    public static void accept(Knock knock, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", knock.uuid());
        KNOCKS.remove(knock);
        async(() -> hosted = parse(call("/v1/worlds/accept", body)), done);
    }

    public static void decline(Knock knock) {
        KNOCKS.remove(knock);
    }

    // ── In-panel player actions ─────────────────────────────────────────────────

    /**
     * Run a player action against your own world — each is a server command, the
     * same one you could type, so behaviour is predictable and there's nothing
     * exotic going on.
     */
    public static void playerAction(String who, String action) {
        String self = HostCompat.selfName();
        switch (action) {
            case "op"         -> HostCompat.command("op " + who);
            case "deop"       -> HostCompat.command("deop " + who);
            case "survival", "creative", "adventure", "spectator" ->
                    HostCompat.command("gamemode " + action + " " + who);
            case "tp-here"    -> HostCompat.command("tp " + who + " " + self);
            case "tp-to"      -> HostCompat.command("tp " + self + " " + who);
            case "kick"       -> HostCompat.command("kick " + who + " Kicked by the host");
        }
    }

    /** A world rule — each a gamerule/difficulty command. The gamerule names shifted
     *  across versions ({@code keepInventory} → {@code keep_inventory}, etc.), so
     *  both names are sent. */
    public static void rule(String rule, String value) {
        switch (rule) {
            case "keepInventory" -> gamerule(value, "keepInventory", "keep_inventory");
            case "pvp"           -> gamerule(value, "pvp");
            case "sleep"         -> { // percentage to sleep; "skip night" = 0 on both
                // "true" means skip night, which sets the sleep percentage to 0. Otherwise it is
                // set to 100.
                String pct = Boolean.parseBoolean(value) ? "0" : "100";
                gamerule(pct, "playersSleepingPercentage", "players_sleeping_percentage");
            }
            case "mobGriefing"   -> gamerule(value, "mobGriefing", "mob_griefing");
            case "daylight"      -> gamerule(value, "doDaylightCycle", "advance_time");
            case "difficulty"    -> HostCompat.command("difficulty " + value);
        }
    }

    private static void gamerule(String value, String... names) {
        // Every name is sent. The game rejects the one it doesn't know, and the other applies.
        for (String n : names) HostCompat.command("gamerule " + n + " " + value);
    }

    // ── Joining ─────────────────────────────────────────────────────────────────

    /** Worlds you can join right now. */
    public static void joinable(java.util.function.Consumer<List<Joinable>> done) {
        Thread.ofVirtual().start(() -> {
            List<Joinable> out = new ArrayList<>();
            try {
                for (var w : call("/v1/worlds/joinable", null).getAsJsonArray("worlds")) {
                    var o = w.getAsJsonObject();
                    out.add(new Joinable(o.get("id").getAsString(), o.get("name").getAsString(),
                            o.get("host").getAsString(), o.get("hostName").getAsString(),
                            o.get("version").getAsString(), o.get("guests").getAsInt()));
                }
            } catch (Exception e) { BravoVan.LOGGER.debug("Couldn't list joinable worlds", e); }
            class_310.method_1551().execute(() -> done.accept(out));
        });
    }

    @Environment(EnvType.CLIENT)
    public record Joinable(String id, String name, String hostUuid, String hostName,
                           String version, int guests) {}

    /** Knock with the code a host handed you; connects if you're let in. */
    public static void knock(String code, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        async(() -> {
            JsonObject answer = call("/v1/worlds/knock", body);
            if (answer.get("allowed").getAsBoolean()) {
                String world = answer.get("world").getAsString();
                class_310.method_1551().execute(
                        () -> join(world, e -> {}));
            }
        }, done);
    }

    /** Join a world you've been whitelisted into. On success the game takes over
     *  the screen. */
    public static void join(String worldId, java.util.function.Consumer<String> done) {
        join(worldId, false, done);
    }

    /**
     * @param acceptedMods true only after you agreed to a mod difference — Velo
     *   never installs or removes anything without that clear consent
     */
    public static void join(String worldId, boolean acceptedMods, java.util.function.Consumer<String> done) {
        JsonObject body = new JsonObject();
        body.addProperty("world", worldId);
        body.addProperty("client", CLIENT);
        async(() -> {
            JsonObject b = call("/v1/worlds/join", body);

            // Mods before everything: when they differ from the host's, show the
            // mod screen and ask instead of joining.
            if (!acceptedMods && b.has("mods") && b.get("mods").isJsonArray()) {
                var required = WorldMods.fromJson(b.getAsJsonArray("mods"));
                var diff = WorldMods.compare(required);
                if (!diff.matches()) {
                    String hostName = b.get("hostName").getAsString();
                    String wantedVersion = b.get("version").getAsString();
                    class_310.method_1551().execute(() ->
                            class_310.method_1551().method_1507(new net.bravovan.velo.client.gui.WorldModsScreen(
                                    ClientCompat.currentScreen(),
                                    worldId, hostName, wantedVersion, required, diff)));
                    // done receives null here even though no join happened, because the mod screen
                    // takes over.
                    return; // the screen drives the next attempt
                }
            }
            String version = b.get("version").getAsString();
            String mine = ClientCompat.minecraftVersion();
            // An empty version from the server skips the version check.
            if (!version.isEmpty() && !version.equals(mine))
                throw new IOException("That world runs Minecraft " + version
                        + " - start that version to join (you have " + mine + ")");

            String ticket = b.get("ticket").getAsString();
            String host = b.get("relayHost").getAsString();
            int port    = b.get("relayPort").getAsInt();

            var relay = new java.net.Socket();
            java.io.InputStream relayIn;
            try {
                relay.connect(new java.net.InetSocketAddress(host, port), 10_000);
                relay.setTcpNoDelay(true);
                relay.getOutputStream().write(("JOIN " + ticket + "\n")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                relay.getOutputStream().flush();

                // The relay answers once the HOST's game has accepted us. Bound the
                // wait so a dead host doesn't park a thread and a socket forever.
                relay.setSoTimeout(25_000);
                // Reuse the buffered stream the greeting was read from: if the host's
                // game speaks first, its first packet already sits in the buffer and a
                // fresh getInputStream() would lose it.
                relayIn = new java.io.BufferedInputStream(relay.getInputStream());
                String hello = readLine(relayIn);
                if (hello == null || !hello.startsWith("OK")) throw new IOException(relayError(hello));
                relay.setSoTimeout(0); // proxy indefinitely now; liveness is TCP from here
            } catch (java.net.SocketTimeoutException e) {
                closeQuietly(relay);
                throw new IOException("The host's game didn't answer - ask them to check that their world is still hosted");
            } catch (java.net.ConnectException e) {
                closeQuietly(relay);
                throw new IOException("Couldn't reach the Velo relay (" + host + ":" + port + ") - a firewall may block it");
            } catch (IOException e) {
                closeQuietly(relay);
                throw e;
            }

            // The listener accepts only loopback connections, with a backlog of 1, because the one
            // expected client is this game.
            var local = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            // If Minecraft never connects to the tunnel, time out and release the
            // relay socket rather than leaking it for the rest of the game.
            local.setSoTimeout(30_000);
            final var tunnelIn = relayIn;
            Thread.ofVirtual().name("velo-world-join").start(() -> {
                try (local) {
                    var game = local.accept();
                    game.setTcpNoDelay(true);
                    pipe(relay, tunnelIn, game);
                } catch (IOException e) { // includes SocketTimeoutException if game never connects
                    closeQuietly(relay);
                    BravoVan.LOGGER.warn("Joining a hosted world failed", e);
                }
            });

            String label = b.get("hostName").getAsString() + "'s world";
            // The connect target is the local tunnel port, not the relay.
            class_310.method_1551().execute(() ->
                    ClientCompat.joinServer("127.0.0.1:" + local.getLocalPort(), label));
        }, done);
    }

    private static String relayError(String hello) {
        if (hello == null) return "The relay closed the connection";
        // An "ERR " prefix is stripped, known reasons are reworded, and any other text is shown as
        // sent.
        return switch (hello.replace("ERR ", "")) {
            case "not allowed" -> "The host doesn't let you in (or the invite expired) - try again";
            case "full"        -> "The world is full";
            case "host didn't answer" -> "The host's game didn't answer - ask them to check that their world is still hosted";
            default            -> hello.replace("ERR ", "");
        };
    }

    /**
     * World events that arrive as push events. Invites always do; knocks only
     * matter when hosting one.
     */
    public static void onEvent(String type, JsonObject data) {
        class_310.method_1551().execute(() -> {
            // Invites are shown whether or not hosting. Knocks are ignored unless this client is
            // hosting.
            if (type.equals("world_invite")) {
                String worldId = data.get("world").getAsString();
                String hostName = data.get("hostName").getAsString();
                NotificationOverlay.show(new NotificationOverlay.Toast(
                        data.get("host").getAsString(), hostName,
                        hostName + " invited you", "to play in \"" + data.get("name").getAsString() + "\"",
                        20_000, null,
                        () -> join(worldId, e -> { if (e != null) toast("Couldn't join", e); }),
                        () -> {}).labels("Join", "Later"));
            } else if (type.equals("world_knock") && hosting) {
                String uuid = data.get("uuid").getAsString();
                String username = data.get("username").getAsString();
                // An earlier knock from the same uuid is replaced, so each knocker appears once,
                // at the end.
                KNOCKS.removeIf(k -> k.uuid().equals(uuid)); // one knocker shows once
                Knock knock = new Knock(uuid, username, System.currentTimeMillis());
                KNOCKS.add(knock);
                NotificationOverlay.show(new NotificationOverlay.Toast(
                        uuid, username, username + " wants to join",
                        "They'd like to play in your world", 20_000, null,
                        () -> accept(knock, e -> {}),
                        () -> decline(knock)).labels("Let in", "Decline"));
            }
        });
    }

    // ── Mod-mismatch handoff ────────────────────────────────────────────────────
    // Changing mods needs a restart: write down where you were going, stop the
    // game, and let the next launch pick the join up.

    /**
     * Arrange to come back and join after the restart.
     */
    public static void relaunchFor(String worldId, String hostName, String version,
                                   List<WorldMods.Mod> needed) throws IOException {
        com.google.gson.JsonObject pending = new com.google.gson.JsonObject();
        pending.addProperty("world", worldId);
        pending.addProperty("at", System.currentTimeMillis());
        pending.addProperty("relaunch", true);
        // The pid and the relaunch flag are written to the file. This class only reads the
        // relaunch flag.
        pending.addProperty("pid", ProcessHandle.current().pid());
        pending.addProperty("version", version);
        pending.addProperty("hostName", hostName);
        pending.add("mods", WorldMods.toJson(needed));
        // The flag is set before the file is written and the game is stopped, so tickPending in
        // this JVM never acts on the new file.
        relaunching = true; // nothing on this JVM may join while the restart unfolds
        java.nio.file.Files.createDirectories(VeloPaths.config());
        java.nio.file.Files.writeString(pendingPath(), pending.toString(),
                java.nio.charset.StandardCharsets.UTF_8);
        class_310.method_1551().method_1592();
    }

    private static volatile boolean relaunching;

    private static java.nio.file.Path pendingPath() {
        return VeloPaths.config().resolve("pending-world-join.json");
    }

    /** Tick counter so {@link #tickPending} only checks every 40th call. */
    private static int pendingCheck;

    /**
     * Finish a pending mod-mismatch join once you're signed in and not in a
     * world. Pending joins older than ten minutes are dropped.
     */
    public static void tickPending() {
        class_310 client = class_310.method_1551();
        // Because of short-circuit evaluation, the counter does not advance while relaunching.
        // After that it checks on every 40th call.
        if (relaunching || ++pendingCheck % 40 != 0) return;
        // Only join while signed in and not already in a world.
        if (VeloServerClient.sessionToken() == null || client.field_1687 != null) return;
        java.nio.file.Path path = pendingPath();
        if (!java.nio.file.Files.exists(path)) return;
        try {
            com.google.gson.JsonObject pending = com.google.gson.JsonParser
                    .parseString(java.nio.file.Files.readString(path, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A file still marked as relaunching is left in place and nothing is joined.
            if (pending.has("relaunch") && pending.get("relaunch").getAsBoolean()) return; // still restarting
            // The file is deleted before the join, so a failing join is never retried on later
            // ticks.
            java.nio.file.Files.deleteIfExists(path); // consume it whatever happens
            // Only joins younger than 600,000 ms, which is ten minutes, are attempted.
            if (System.currentTimeMillis() - pending.get("at").getAsLong() < 600_000)
                join(pending.get("world").getAsString(), e -> {
                    if (e != null) toast("Couldn't join", e);
                });
        } catch (Exception e) {
            BravoVan.LOGGER.debug("Bad pending world join", e);
        }
    }

    static void toast(String title, String text) {
        class_310.method_1551().execute(() -> NotificationOverlay.show(
                new NotificationOverlay.Toast(null, null, title, text, 6_000, null, null, null)));
    }
}
