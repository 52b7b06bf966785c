/*
 * Builds a repeatable zip of chosen config files, whole folders and the key_ lines of options.txt,
 * hashes it with SHA-256, and compares that hash with the last synced hash kept in State to decide
 * whether to upload, download or do nothing. tick drives the automatic path: its first call runs
 * syncOnStart on a background thread, and later calls upload a changed snapshot every
 * AUTO_INTERVAL_MILLIS. The busy flag keeps tasks from overlapping. A restore writes profiles and
 * key binds at once on the game thread and saves the whole zip as a pending file, which
 * applyPendingAtStartup writes out later; pushIfChanged and onStop upload nothing while that file
 * exists. Every HTTP call goes through request and send, which add the bearer token and turn
 * non-2xx replies into IOExceptions.
 */
package net.bravovan.velo.client.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.profile.VeloProfileManager;

/**
 * Backs up the client's settings to the server.
 * <p>
 * Profiles, the theme, waypoints, loadouts, crosshairs, cosmetics and the
 * key binds are bundled into one zip and uploaded when it has changed.
 * <p>
 * On a restore, the saved profiles, the active profile and the key binds are
 * applied straight away. The rest of the snapshot is kept as a pending file
 * and written into place on the next start.
 * <p>
 * When both this PC and the cloud changed, this PC's settings are uploaded
 * and the other version stays available as a restore point.
 */
public final class CloudSync {

    /**
     * Saved under the cloud-sync config name. lastHash is the hash of the last snapshot that was
     * uploaded, restored or found equal to the cloud's newest, and both change checks compare
     * against it. When a task fails, done keeps lastHash and lastSyncAt as they were.
     */
    public record State(boolean enabled, String lastHash, long lastSyncAt, String lastResult) {}

    /** One cloud snapshot. */
    public record Backup(String id, long createdAt, long size, String sha256, String device, String label, boolean auto, boolean pinned, int files) {}

    /** What the server says about you and your backups. */
    public record Listing(boolean plus, List<Backup> backups, long usedBytes, long maxBytes, int maxCount) {}

    /** The config files we keep. */
    private static final Set<String> CONFIG_FILES = Set.of(
            "theme.json", "custom-themes.json", "active-profile.json", "crosshair-equip.json",
            "menu-key.json", "mode-presets.json", "quick-toggles.json", "command-keybinds.json",
            "waypoints.json", "waypoints-v2.json", "loadouts.json", "loadout-active.txt",
            "screens.json", "velo-screens.json", "social-notifications.json",
            "redstone-mode.json", "storage-finder.json", "velo-target-blocks.json",
            "terminator-kits.json", "cosmetics-aura.json", "cosmetics-cape.json",
            "cosmetics-wings.json", "plus-badge.json", "name-style.json",
            "name-style-viewer.json", "currency.json");

    /** Whole directories, taken as they are. */
    private static final String[] FOLDERS = { "saved-profiles", "profiles", "crosshairs" };

    /** Snapshot entry holding Minecraft's own key binds. */
    private static final String KEYBINDS = "minecraft/keybinds.txt";

    /** Files bigger than this are skipped. */
    private static final long MAX_FILE_BYTES = 1_048_576;
    /**
     * 10 * 60,000 ms = 600,000 ms between automatic upload checks in tick.
     */
    private static final long AUTO_INTERVAL_MILLIS = 10 * 60_000L;

    /**
     * Used here only to read Backup records out of the server's JSON replies.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Cached State, loaded lazily by state(). It is volatile because background sync threads and
     * the calling thread both read and replace it.
     */
    private static volatile State state;
    /**
     * True while a task started by run is in flight, and tick and onStop return early while it is
     * set. It is cleared in a finally block, so a failing task still frees it.
     */
    private static volatile boolean busy;
    /**
     * Wall-clock time in milliseconds at which tick next tries an automatic upload.
     */
    private static long nextAuto;
    /**
     * Set by the first tick that passes its checks, so syncOnStart runs at most once while the
     * class is loaded.
     */
    private static boolean startupChecked;

    private CloudSync() {
    }

    /** A restored snapshot whose remaining files are written on the next start. */
    private static Path pendingFile() {
        // Lives in a cloud folder under the Velo root. While it exists the restore is unfinished,
        // and that blocks uploads in pushIfChanged and onStop.
        return VeloPaths.root().resolve("cloud").resolve("pending-restore.zip");
    }

    // ------------------------------------------------------------------
    // state

    public static State state() {
        // The field is read once into a local so the value checked for null is the value returned.
        // On first use the saved state is loaded, with a default of enabled, no hash, time 0 and
        // no result.
        State s = state;
        if (s == null) {
            s = ConfigManager.load("cloud-sync", State.class, new State(true, null, 0, null));
            state = s;
        }
        return s;
    }

    private static void setState(State s) {
        // Every change goes through here, so the cached copy and the saved cloud-sync config hold
        // the same State.
        state = s;
        ConfigManager.save("cloud-sync", s);
    }

    public static void setEnabled(boolean enabled) {
        State s = state();
        // Records are immutable, so a new State keeps the hash, time and result and swaps only the
        // flag.
        setState(new State(enabled, s.lastHash(), s.lastSyncAt(), s.lastResult()));
    }

    /** A sync task is running. */
    public static boolean busy() {
        return busy;
    }

    /**
     * This PC's name, sent along with uploaded backups. Cut to 40
     * characters.
     */
    public static String deviceName() {
        // COMPUTERNAME is set on Windows and HOSTNAME by many Unix shells. If both are missing or
        // blank, the name comes from the local host lookup; if that throws, the OS name is used,
        // or PC when that property is unset.
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isBlank()) {
            name = System.getenv("HOSTNAME");
        }
        if (name == null || name.isBlank()) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception ignored) {
                name = System.getProperty("os.name", "PC");
            }
        }
        // Cuts by character count: a 52-character name keeps its first 40, and names of 40 or
        // fewer pass unchanged.
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        return name;
    }

    // ------------------------------------------------------------------
    // (relative path, bytes) for every file that needs saving.

    /*
     * Anything missing is just skipped.
     */
    static Map<String, byte[]> collect() throws IOException {
        // A TreeMap keeps entries sorted by path, so zip writes them in the same order every time
        // and identical settings give an identical hash.
        Map<String, byte[]> files = new TreeMap<>();
        Path root = VeloPaths.root();

        // Config files are looked up only by exact name in the config directory and stored under a
        // config/ prefix, the same form that allowed accepts when reading back.
        for (String name : CONFIG_FILES) {
            Path file = VeloPaths.config().resolve(name);
            // A missing file, a non-regular file or one over 1 MiB is left out silently instead of
            // failing the whole snapshot.
            if (Files.isRegularFile(file) && Files.size(file) <= MAX_FILE_BYTES) {
                files.put("config/" + name, Files.readAllBytes(file));
            }
        }

        for (String folder : FOLDERS) {
            Path dir = root.resolve(folder);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            // Walks at most four levels below each folder. Try-with-resources closes the stream,
            // which releases the directory handles.
            try (Stream<Path> walk = Files.walk(dir, 4)) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    if (Files.size(file) <= MAX_FILE_BYTES) {
                        // Keys are relative to the Velo root and use forward slashes, e.g.
                        // saved-profiles/a.json. A snapshot made on Windows therefore matches the
                        // folder prefixes that allowed checks.
                        files.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                    }
                }
            }
        }

        // An empty string means there is no options file or no key_ lines, and then no key bind
        // entry is stored.
        String keys = keybindLines();
        if (!keys.isEmpty()) {
            files.put(KEYBINDS, keys.getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        // Every entry time is set to 0, so the zip bytes depend only on names and contents.
        // Without this, ZipOutputStream would stamp the current time, the SHA-256 would change on
        // every run, and every check would see a change.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        // Read only after the try block has closed the ZipOutputStream, which writes the central
        // directory. Reading earlier would give an incomplete archive.
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------
    // Snapshot read back in, names checked

    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        // Directory entries and names that fail allowed are dropped here, before anything can
        // reach writeFiles.
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory() && allowed(entry.getName())) {
                    // Reads at most MAX_FILE_BYTES + 1 bytes of each entry, and getNextEntry moves
                    // past whatever remains. If a name appears twice, put keeps the last one read.
                    files.put(entry.getName(), in.readNBytes((int) MAX_FILE_BYTES + 1));
                }
            }
        }
        return files;
    }

    static boolean allowed(String name) {
        // Parent references, absolute paths, backslashes and colons are rejected before any prefix
        // test. For example, config/../x and C:/x both return false here.
        if (name.contains("..") || name.startsWith("/") || name.contains("\\") || name.contains(":")) {
            return false;
        }
        if (name.equals(KEYBINDS)) {
            return true;
        }
        // Under config/ only the exact names in CONFIG_FILES pass: config/theme.json does,
        // config/sub/theme.json does not.
        if (name.startsWith("config/")) {
            return CONFIG_FILES.contains(name.substring("config/".length()));
        }
        // Anything at any depth below a kept folder passes; writeFiles still checks the resolved
        // path.
        for (String folder : FOLDERS) {
            if (name.startsWith(folder + "/")) {
                return true;
            }
        }
        return false;
    }

    static String sha256(byte[] bytes) {
        try {
            // Returns 64 lowercase hex characters for the 32-byte digest. Every Java platform must
            // support SHA-256, so the catch only wraps the checked exception.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------
    // Live settings

    /** Saves the live settings to disk, then zips the files we keep. */
    private static byte[] snapshot() throws Exception {
        // The flush runnable completes this even when saving throws, so the waiting thread is
        // released either way.
        CompletableFuture<Void> flushed = new CompletableFuture<>();
        class_310 client = class_310.method_1551();
        // Saves the active profile and pending profile changes and runs writeOptions, all before
        // any file is read for the snapshot.
        Runnable flush = () -> {
            try {
                VeloProfileStore.saveActive();
                VeloProfileManager.flushPending();
                writeOptions();
            } catch (Throwable t) {
                BravoVan.LOGGER.debug("Couldn't flush settings before a backup", t);
            }
            flushed.complete(null);
        };
        /*
         * The flush has to run on the game thread. Only hand it off and
         * wait when we are not already on it.
         */
        if (client.method_18854()) {
            flush.run();
        } else {
            client.execute(flush);
            // Waits up to five seconds. A TimeoutException propagates and the snapshot is
            // abandoned.
            flushed.get(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        // Files are read only after the flush, so the snapshot holds what was just written.
        return zip(collect());
    }

    private static Path optionsFile() {
        // options.txt in the game directory is where keybindLines reads the key_ lines.
        return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("options.txt");
    }

    private static String keybindLines() throws IOException {
        if (!Files.exists(optionsFile())) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Each kept line ends with a newline, which matches the split in applyKeybinds.
        for (String line : Files.readAllLines(optionsFile(), StandardCharsets.UTF_8)) {
            if (line.startsWith("key_")) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    private static void writeOptions() {
        class_310.method_1551().field_1690.method_1640();
    }

    private static void applyKeybinds(String lines) {
        // key name -> saved KeyInput name, e.g. "key.forward" -> "key.keyboard.w"
        java.util.Map<String, String> saved = new java.util.LinkedHashMap<>();
        // A line such as key_key.forward:key.keyboard.w gives the name between the four-character
        // key_ prefix and the first colon, and the value after it. The test colon > 4 requires a
        // non-empty name, so key_:x is skipped.
        for (String line : lines.split("\n")) {
            int colon = line.indexOf(':');
            if (line.startsWith("key_") && colon > 4) {
                saved.put(line.substring(4, colon), line.substring(colon + 1).trim());
            }
        }
        class_310 client = class_310.method_1551();
        // Each binding is looked up by what method_1431 returns. Bindings with no saved line keep
        // their current key.
        for (class_304 binding : client.field_1690.field_1839) {
            String value = saved.get(binding.method_1431());
            if (value != null) {
                binding.method_1422(class_3675.method_15981(value));
            }
        }
        class_304.method_1426();
        client.field_1690.method_1640();
    }

    // ------------------------------------------------------------------

    /**
     * Writes the files of a snapshot left pending by the last restore.
     */
    public static void applyPendingAtStartup() {
        // No pending file means no restore is waiting, which is the normal case.
        Path pending = pendingFile();
        if (!Files.exists(pending)) {
            return;
        }
        try {
            // The zip goes through unzip again, so only allowed names are written. writeFiles
            // skips the key bind entry, which was already applied at restore time.
            Map<String, byte[]> files = unzip(Files.readAllBytes(pending));
            writeFiles(files);
            // Deleted only after every file is written. If a write throws, the file stays, the
            // next start retries, and uploads stay blocked until then.
            Files.deleteIfExists(pending);
            BravoVan.LOGGER.info("Cloud Sync: restored {} files", files.size());
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Cloud Sync: couldn't finish the restore", e);
        }
    }

    /** Writes each file through a temp file; the key binds and paths outside the root are skipped. */
    private static void writeFiles(Map<String, byte[]> files) throws IOException {
        Path root = VeloPaths.root();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (file.getKey().equals(KEYBINDS)) {
                continue;
            }
            // Normalized before the prefix test, as a second guard after allowed.
            Path target = root.resolve(file.getKey()).normalize();
            if (!target.startsWith(root)) {
                continue;
            }
            // Creates missing parent folders, e.g. saved-profiles/ on a PC that never had one.
            Files.createDirectories(target.getParent());
            // The temp file sits in the same directory with .cloud-tmp appended, so the move can
            // be atomic and a reader sees either the old file or the new one. If the file system
            // cannot move atomically, the move throws and the remaining entries are not written.
            Path temp = target.resolveSibling(target.getFileName() + ".cloud-tmp");
            Files.write(temp, file.getValue());
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static void apply(byte[] zip) throws IOException {
        // Must run on the game thread; both callers post it with execute and wait for the result.
        Map<String, byte[]> files = unzip(zip);
        Map<String, byte[]> now = new TreeMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Only saved profiles and the active-profile config are written now; everything else
            // waits in the pending zip.
            if (file.getKey().startsWith("saved-profiles/") || file.getKey().equals("config/active-profile.json")) {
                now.put(file.getKey(), file.getValue());
            }
        }
        writeFiles(now);
        // Load the restored active profile into the live settings.
        String name = VeloProfileManager.activeName();
        VeloProfileManager.loadByName(name).ifPresent(VeloProfileStore::applyToLive);
        // Key binds are applied live from the snapshot text, not from any file.
        byte[] keys = files.get(KEYBINDS);
        if (keys != null) {
            applyKeybinds(new String(keys, StandardCharsets.UTF_8));
        }
        // The rest of the snapshot is written on the next start.
        Files.createDirectories(pendingFile().getParent());
        // The full zip is saved as pending, including the profiles just written, so
        // applyPendingAtStartup writes those again with the same bytes along with the rest.
        Files.write(pendingFile(), zip);
    }

    // ------------------------------------------------------------------
    // Net client.

    private static HttpRequest.Builder request(String path) {
        String base = VeloServerClient.serverBaseUrl();
        String token = VeloServerClient.sessionToken();
        // Without a server URL or a session token no request is built, and the calling task fails
        // with this message.
        if (base == null || token == null) {
            throw new IllegalStateException("Not connected to the Northwind Network yet");
        }
        // Every request gets a 30-second timeout and the session token as a bearer header.
        return HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + token);
    }

    private static String send(HttpRequest request) throws Exception {
        HttpResponse<String> response = VeloServerClient.HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any 2xx status counts as success and returns the body as text.
        if (response.statusCode() / 100 == 2) {
            return response.body();
        }
        String message = "HTTP " + response.statusCode();
        try {
            // Uses the error field of a JSON body as the message. If the body isn't JSON or has no
            // error field, the exception is swallowed and the message stays as, e.g., HTTP 503.
            message = JsonParser.parseString(response.body()).getAsJsonObject().get("error").getAsString();
        } catch (Exception ignored) {
        }
        throw new IOException(message);
    }

    public static Listing list() throws Exception {
        // Expects an object with a backups array plus plus, usedBytes, maxBytes and maxCount. A
        // missing field throws and fails the calling task.
        JsonObject json = JsonParser.parseString(send(request("/v1/cloud/backups").GET().build())).getAsJsonObject();
        List<Backup> backups = new ArrayList<>();
        // Server order is kept, and syncOnStart treats element 0 as the newest.
        for (JsonElement e : json.getAsJsonArray("backups")) {
            backups.add(GSON.fromJson(e, Backup.class));
        }
        return new Listing(json.get("plus").getAsBoolean(), backups, json.get("usedBytes").getAsLong(),
                json.get("maxBytes").getAsLong(), json.get("maxCount").getAsInt());
    }

    private static Backup upload(byte[] zip, String label, boolean auto) throws Exception {
        // device is always sent, label only when given and auto=1 only for automatic uploads, with
        // every value URL-encoded.
        String query = "?device=" + URLEncoder.encode(deviceName(), StandardCharsets.UTF_8)
                + (label == null ? "" : "&label=" + URLEncoder.encode(label, StandardCharsets.UTF_8))
                + (auto ? "&auto=1" : "");
        String body = send(request("/v1/cloud/backups/upload" + query)
                .header("Content-Type", "application/zip")
                .POST(HttpRequest.BodyPublishers.ofByteArray(zip)).build());
        // The reply body is read as the record of the new backup.
        return GSON.fromJson(body, Backup.class);
    }

    private static byte[] download(String id) throws Exception {
        // Uses a byte-array body handler because the zip is binary. Unlike send, only exactly 200
        // counts as success, and no error text is parsed.
        HttpResponse<byte[]> response = VeloServerClient.HTTP.send(
                request("/v1/cloud/backups/file?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode());
        }
        return response.body();
    }

    public static void delete(String id) throws Exception {
        JsonObject body = new JsonObject();
        // The id goes in a JSON body and the reply text is discarded; send still throws on a
        // non-2xx status.
        body.addProperty("id", id);
        send(request("/v1/cloud/backups/delete").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    public static void pin(String id, boolean pinned, String label) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("pinned", pinned);
        // Without a label the field is left out of the body.
        if (label != null) {
            body.addProperty("label", label);
        }
        send(request("/v1/cloud/backups/pin").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    // ------------------------------------------------------------------
    // step
    /** Automatic sync needs Plus membership. */
    private static boolean member() {
        // tick and onStop do nothing while this is false.
        return StoreClient.plus();
    }

    private static void done(String result, String hash) {
        // A null hash marks a failure: the result text is still stored, but the last hash and sync
        // time are kept, so the next check compares against the last good sync.
        State s = state();
        setState(new State(s.enabled(), hash == null ? s.lastHash() : hash,
                hash == null ? s.lastSyncAt() : System.currentTimeMillis(), result));
    }

    /**
     * Call regularly. The first call syncs with the cloud; after that a
     * changed snapshot is uploaded every ten minutes. Needs sync enabled,
     * a session and Plus.
     */
    public static void tick() {
        // No thread is started unless sync is enabled, a session exists, the user has Plus and no
        // task is running.
        if (busy || !state().enabled() || VeloServerClient.sessionToken() == null || !member()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!startupChecked) {
            startupChecked = true;
            // The first automatic check is scheduled ten minutes out, so the start sync is not
            // followed at once by an upload.
            nextAuto = now + AUTO_INTERVAL_MILLIS;
            // startupChecked is already true, so the start sync is not tried again even if it
            // fails.
            run(CloudSync::syncOnStart);
            return;
        }
        if (now >= nextAuto) {
            // The next time is set before the task runs, so a slow or failing upload still waits
            // ten minutes before the next try.
            nextAuto = now + AUTO_INTERVAL_MILLIS;
            run(() -> pushIfChanged(true));
        }
    }

    /**
     * Backs up on the way out if anything changed since the last backup.
     * Runs on a daemon thread that gets up to four seconds, so a slow
     * connection can't keep the game open. Skipped while a task is running
     * or a restore is still pending.
     */
    public static void onStop() {
        // A pending restore also blocks this backup, so files not yet replaced on disk aren't
        // uploaded as the newest backup.
        if (!state().enabled() || VeloServerClient.sessionToken() == null || !member()
                || busy || Files.exists(pendingFile())) {
            return;
        }
        // A daemon thread does not keep the JVM alive if the join below gives up.
        Thread backup = Thread.ofPlatform().daemon(true).name("velo-cloud-sync-exit").start(() -> {
            try {
                // Calls collect directly instead of snapshot, so nothing is handed to the game
                // thread and the files are read as they are on disk.
                byte[] zip = zip(collect());
                String hash = sha256(zip);
                // Uploads as auto with no label, and only when the hash differs from the last
                // sync.
                if (!hash.equals(state().lastHash())) {
                    upload(zip, null, true);
                    done("Backed up when the game closed", hash);
                }
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Cloud Sync: no backup on exit", e);
            }
        });
        try {
            // a ceiling so closing the game can't wait around for long.
            backup.join(4000);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void run(ThrowingRunnable task) {
        // busy is set on the calling thread before the virtual thread starts, so a tick that comes
        // right after already sees it.
        busy = true;
        Thread.ofVirtual().name("velo-cloud-sync").start(() -> {
            try {
                task.run();
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Cloud Sync failed", e);
                // A failure is recorded with a null hash, so the last good hash is kept.
                done("Couldn't sync: " + e.getMessage(), null);
            } finally {
                busy = false;
            }
        });
    }

    /**
     * Like Runnable, but run may throw checked exceptions, which run catches and records.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static void syncOnStart() throws Exception {
        Listing listing = list();
        byte[] local = snapshot();
        String localHash = sha256(local);
        String last = state().lastHash();
        // Assumes the listing is newest first. The cases are: no backups, upload; same hash as the
        // newest, nothing to do; only the cloud changed, download and apply; otherwise, upload
        // this PC.
        Backup newest = listing.backups().isEmpty() ? null : listing.backups().get(0);

        if (newest == null) {
            upload(local, "First backup", false);
            done("First backup made", localHash);
            return;
        }
        // Equal hashes mean both sides hold the same bytes, so that hash is recorded even if this
        // PC never synced it.
        if (newest.sha256().equals(localHash)) {
            done("Up to date", localHash);
            return;
        }
        // Example: with last A, local B and cloud A, only localChanged holds and this PC uploads.
        // With last A, local A and cloud C, the snapshot is downloaded. With last A, local B and
        // cloud C, both changed.
        boolean localChanged = !localHash.equals(last);
        boolean cloudChanged = !newest.sha256().equals(last);

        if (cloudChanged && !localChanged) {
            // Downloads on this background thread, then hands apply to the game thread and waits
            // up to ten seconds. An exception from apply comes back through the future and is
            // rethrown here.
            byte[] zip = download(newest.id());
            CompletableFuture<Exception> applied = new CompletableFuture<>();
            class_310.method_1551().execute(() -> {
                try {
                    apply(zip);
                    applied.complete(null);
                } catch (Exception e) {
                    applied.complete(e);
                }
            });
            Exception failed = applied.get(10, java.util.concurrent.TimeUnit.SECONDS);
            if (failed != null) {
                throw failed;
            }
            // Records the cloud's hash, not the local one, so the restored snapshot becomes the
            // baseline for later checks.
            done("Got your settings from " + (newest.device() == null ? "another PC" : newest.device()), newest.sha256());
            toast("Settings synced", "From " + (newest.device() == null ? "your other PC" : newest.device())
                    + ". Theme and waypoints finish on your next start.");
            return;
        }
        // Both changed, or just this PC. Keep what's here and let the other
        // PC's version sit there as a restore point instead.
        upload(local, cloudChanged ? "Kept this PC (both changed)" : null, !cloudChanged);
        done(cloudChanged ? "Both PCs changed - kept this one, the other is a restore point" : "Backed up", localHash);
    }

    /** Uploads a snapshot if it differs from the last synced one. */
    private static void pushIfChanged(boolean auto) throws Exception {
        if (Files.exists(pendingFile())) {
            // A restored snapshot is still waiting for the next start.
            return;
        }
        byte[] zip = snapshot();
        String hash = sha256(zip);
        // A matching hash means nothing changed since the last sync, so nothing is uploaded.
        if (hash.equals(state().lastHash())) {
            return;
        }
        upload(zip, null, auto);
        done("Backed up", hash);
    }

    /** Manual backup. The result is the error message, or null on success. */
    public static void backupNow(String label, java.util.function.Consumer<String> then) {
        // Runs through run, so busy is set. Unlike pushIfChanged, it uploads even when the hash is
        // unchanged or a restore is pending.
        run(() -> {
            String error = null;
            try {
                byte[] zip = snapshot();
                upload(zip, label, false);
                done("Backed up", sha256(zip));
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            String result = error;
            // The callback runs on the game thread and receives null on success.
            class_310.method_1551().execute(() -> then.accept(result));
        });
    }

    public static void restore(Backup backup, java.util.function.Consumer<String> then) {
        run(() -> {
            String error = null;
            try {
                // Back up this PC as it is first, so the restore is
                // itself undoable.
                try {
                    // Only an IOException here is ignored, letting the restore go on. Any other
                    // exception, such as a timeout in snapshot, ends the restore.
                    upload(snapshot(), "Before restore", false);
                } catch (IOException ignored) {
                }
                byte[] zip = download(backup.id());
                CompletableFuture<Exception> applied = new CompletableFuture<>();
                class_310.method_1551().execute(() -> {
                    try {
                        apply(zip);
                        applied.complete(null);
                    } catch (Exception e) {
                        applied.complete(e);
                    }
                });
                // The same hand-off as in syncOnStart: apply runs on the game thread while this
                // thread waits up to ten seconds.
                Exception failed = applied.get(10, java.util.concurrent.TimeUnit.SECONDS);
                if (failed != null) {
                    throw failed;
                }
                // The backup's hash becomes the last hash. The time is shown as day, short English
                // month, hours and minutes in the default time zone.
                done("Restored " + new java.text.SimpleDateFormat("d MMM HH:mm", java.util.Locale.ENGLISH)
                        .format(new java.util.Date(backup.createdAt())), backup.sha256());
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            String result = error;
            class_310.method_1551().execute(() -> then.accept(result));
        });
    }

    private static void toast(String title, String text) {
        // Posted to the game thread with a 6000 duration value and the other optional fields null.
        class_310.method_1551().execute(() -> net.bravovan.velo.client.social.NotificationOverlay.show(
                new net.bravovan.velo.client.social.NotificationOverlay.Toast(
                        null, null, title, text, 6000, null, null, null)));
    }
}
