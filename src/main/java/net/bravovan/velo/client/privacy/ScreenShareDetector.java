package net.bravovan.velo.client.privacy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.bravovan.velo.BravoVan;

/**
 * Watches whether the screen is being recorded or shared: first from the log of a running OBS,
 * then from the Windows capture consent records or, on Linux, from PipeWire video streams.
 */
public final class ScreenShareDetector {
    /** How long the watcher sleeps between checks. */
    private static final long INTERVAL_MS = 600;

    /** A failed check waits this long before it runs again. */
    private static final long BACKOFF_MS = 30_000;

    private static volatile boolean sharing;
    private static volatile boolean watching;
    private static volatile String source = "";
    private static Thread thread;
    private static volatile long backoffUntil;
    private static Path obsLog;

    private ScreenShareDetector() {
    }

    /**
     * Reports false as soon as watching is turned off, even before the loop has cleared sharing.
     */
    public static boolean sharing() {
        return watching && sharing;
    }

    /**
     * Names what was last found capturing the screen.
     */
    public static String source() {
        return source;
    }

    /** Starts the background watcher when turned on, and clears the state when turned off. */
    public static synchronized void watch(boolean on) {
        // The loop polls this flag, so turning it off ends the thread within one interval.
        watching = on;
        if (!on) {
            sharing = false;
            return;
        }
        // If watching is turned back on before the old thread has noticed it was turned off, that
        // thread is kept, not duplicated.
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(ScreenShareDetector::loop, "velo-screenshare-detect");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void loop() {
        while (watching) {
            // While backing off, checks are skipped, but the loop still sleeps and keeps the last
            // sharing value.
            if (System.currentTimeMillis() >= backoffUntil) {
                try {
                    sharing = check();
                } catch (Exception e) {
                    // A failing check backs off instead of ending the loop
                    sharing = false;
                    backoffUntil = System.currentTimeMillis() + BACKOFF_MS;
                    BravoVan.LOGGER.debug("Screen share check failed: {}", e.toString());
                }
            }

            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop through this return, so the reset after the loop is
                // not reached.
                return;
            }
        }

        sharing = false;
    }

    /** A live OBS session is checked first, then the capture records of the OS. */
    private static boolean check() throws IOException, InterruptedException {
        if (obsLive()) {
            source = "OBS";
            return true;
        }

        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return checkWindows();
        }
        if (os.contains("linux")) {
            return checkPipeWire();
        }
        return false;
    }

    /**
     * Looks for a running PipeWire video input stream that doesn't belong to a desktop shell or an
     * always-on clipper and isn't fed by a camera.
     */
    private static boolean checkPipeWire() throws IOException, InterruptedException {
        var dump = run(2, "pw-dump");
        // A missing pw-dump yields an IOException from run, which sends the loop into backoff.
        // Empty output just means no capture.
        if (dump == null || dump.isBlank()) return false;

        var root = JsonParser.parseString(dump);
        if (!root.isJsonArray()) return false;

        var props = new HashMap<Integer, JsonObject>();
        var upstream = new HashMap<Integer, List<Integer>>();
        var captures = new ArrayList<int[]>();
        var name = new HashMap<Integer, String>();

        for (var element : root.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            var node = element.getAsJsonObject();
            // Entries without an id or an info object can be neither links nor nodes, so they are
            // skipped.
            if (!node.has("info") || !node.get("info").isJsonObject() || !node.has("id")) continue;

            var id = node.get("id").getAsInt();
            var info = node.getAsJsonObject("info");
            var type = string(node, "type");

            if ("PipeWire:Interface:Link".equals(type)) {
                if (info.has("input-node-id") && info.has("output-node-id")) {
                    upstream.computeIfAbsent(info.get("input-node-id").getAsInt(), k -> new ArrayList<>())
                        .add(info.get("output-node-id").getAsInt());
                }
                continue;
            }
            if (!"PipeWire:Interface:Node".equals(type)) continue;

            var node_props = info.has("props") && info.get("props").isJsonObject()
                ? info.getAsJsonObject("props")
                : new JsonObject();
            props.put(id, node_props);

            var media_class = string(node_props, "media.class");
            var about = (string(node_props, "application.process.binary") + " "
                + string(node_props, "application.name")).toLowerCase(Locale.ROOT);

            // Only running video input streams of ordinary applications count
            if (media_class == null || !media_class.startsWith("Stream/Input/Video")) continue;
            if (!"running".equals(string(info, "state"))) continue;
            if (isDesktopShell(about)) continue;
            // The combined text starts with the binary, so the prefixes are matched against the
            // binary first.
            if (alwaysOnClipper(about.trim())) continue;
            captures.add(new int[]{id});
            // Falls back to the binary when there is no application name
            var app = string(node_props, "application.name");
            // If both the name and the binary are absent, the stored name is the text "null".
            name.put(id, app != null ? app : String.valueOf(string(node_props, "application.process.binary")));
        }

        for (var capture : captures) {
            // A stream fed by a camera isn't a screen capture
            boolean camera = false;

            // Only nodes linked directly into the stream are checked. A camera two links upstream
            // isn't seen.
            for (var source : upstream.getOrDefault(capture[0], List.of())) {
                // A missing node properties entry counts as not a camera.
                camera |= isCamera(props.get(source));
            }
            if (camera) continue;

            // The loop variable named source shadows the field, so the field is written with its
            // class name.
            ScreenShareDetector.source = name.get(capture[0]) + " (PipeWire)";
            return true;
        }
        return false;
    }

    private static boolean isCamera(JsonObject props) {
        if (props == null) return false;

        var haystack = (string(props, "device.api") + " " + string(props, "node.name") + " "
            + string(props, "media.role") + " " + string(props, "api.v4l2.path") + " "
            + string(props, "api.libcamera.path")).toLowerCase(Locale.ROOT);
        // Any one of the listed properties containing these words marks the node as a camera.
        return haystack.contains("v4l2") || haystack.contains("libcamera") || haystack.contains("camera");
    }

    // What was found in the OBS log last read, so it's only read again when it changes
    private static long obsLogModified = -1;
    private static long obsLogSize = -1;
    private static boolean obsLogLive;
    private static final String CONSENT = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\CapabilityAccessManager\\ConsentStore\\";

    /** Whether the newest OBS log shows a recording or stream still going and OBS is running. */
    private static boolean obsLive() {
        // Newest log by modification time across all directories
        Path newest = null;
        // Starting at 0 means a file must have a positive timestamp to be chosen. On equal
        // timestamps, the first file seen is kept.
        var newest_modified = 0L;
        for (var dir : obsLogDirs()) {
            try (var files = Files.list(dir)) {
                for (var file : (Iterable<Path>) files::iterator) {
                    var modified = Files.getLastModifiedTime(file).toMillis();
                    if (!file.getFileName().toString().endsWith(".txt") || modified <= newest_modified) continue;

                    newest = file;
                    newest_modified = modified;
                }
            } catch (IOException e) {
                // An unreadable directory is skipped
            }
        }

        if (newest == null) return false;

        try {
            // Re-read only when the file, its date or its size changed
            var size = Files.size(newest);
            // The log is re-read only when the newest file, its timestamp or its size differs from
            // the cached values. Otherwise the cached answer from the last read is reused.
            if (!newest.equals(obsLog) || newest_modified != obsLogModified || size != obsLogSize) {
                obsLog = newest;
                obsLogModified = newest_modified;
                obsLogSize = size;
                // Only the end of a long log is read
                obsLogLive = startedNotStopped(tail(newest, 512 * 1024));
            }
        } catch (IOException e) {
            return false;
        }

        // A log left open by an OBS that has since died is a recording that's over
        return obsLogLive && obsRunning();
    }

    /**
     * Whether a recording or a stream was started later than it was last stopped.
     */
    private static boolean startedNotStopped(String log) {
        // lastIndexOf gives -1 for a missing marker. A start with no stop anywhere in the tail
        // therefore counts as live, and no start at all never does.
        return log.lastIndexOf("==== Recording Start") > log.lastIndexOf("==== Recording Stop")
            || log.lastIndexOf("==== Streaming Start") > log.lastIndexOf("==== Streaming Stop");
    }

    private static String tail(Path path, int bytes) throws IOException {
        try (var file = new RandomAccessFile(path.toFile(), "r")) {
            var start = Math.max(0, file.length() - bytes);
            // The length is at most the requested byte count, so the cast can't overflow. For
            // example, a 2 MiB log reads only its last 524288 bytes.
            var buffer = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        }
    }

    /** The OBS log directories that exist on this machine. */
    private static List<Path> obsLogDirs() {
        var home = System.getProperty("user.home", "");
        var dirs = new ArrayList<Path>();

        // Windows
        var appData = System.getenv("APPDATA");
        if (appData != null) dirs.add(Path.of(appData, "obs-studio", "logs"));
        // Linux
        dirs.add(Path.of(home, ".config", "obs-studio", "logs"));
        // OBS Flatpak
        dirs.add(Path.of(home, ".var", "app", "com.obsproject.Studio", "config", "obs-studio", "logs"));
        // macOS
        dirs.add(Path.of(home, "Library", "Application Support", "obs-studio", "logs"));

        dirs.removeIf(dir -> !Files.isDirectory(dir));
        return dirs;
    }

    /** A log never gets its end on a killed run, and this is what catches that. */
    private static boolean obsRunning() {
        return ProcessHandle.allProcesses().anyMatch(process -> process.info().command().map(command -> {
            var slash = Math.max(command.lastIndexOf('/'), command.lastIndexOf('\\'));
            // Keeps only the part after the last '/' or '\', so one check covers both Windows and
            // Unix paths.
            var binary = command.substring(slash + 1).toLowerCase(Locale.ROOT);
            // Helper processes such as obs-ffmpeg-mux don't match
            return binary.equals("obs")
                || binary.startsWith("obs64")
                || binary.startsWith("obs32")
                || binary.equals("obs.exe");
        }).orElse(false));
    }

    /**
     * Windows records each app's use of screen capture in the consent store; a start with no
     * stop is a capture that may still be going.
     */
    private static boolean checkWindows() throws IOException, InterruptedException {
        // Both consent stores are searched. The first active capture found in either store decides
        // the result.
        for (var store : new String[]{"graphicsCaptureProgrammatic", "graphicsCaptureWithoutBorder"}) {
            var consent = CONSENT + store;
            var out = run(2, "reg", "query", consent, "/s");
            if (out == null) continue;

            String key = null;
            long start = -1;
            long stop = -1;

            for (var line : out.split("\r?\n")) {
                if (line.startsWith("HKEY_")) {
                    // An entry's values follow its HKEY_ line, so an entry is only judged when the
                    // next one begins. The last entry is judged after the loop.
                    if (key != null && activeCapture(key, start, stop)) {
                        source = appOf(key) + " (Windows capture)";
                        return true;
                    }
                    // The key is lowercased here so the suffix and exe checks in activeCapture are
                    // case-insensitive.
                    key = line.toLowerCase(Locale.ROOT);
                    start = -1;
                    stop = -1;
                } else if (line.contains("LastUsedTimeStart")) {
                    start = qword(line);
                } else if (line.contains("LastUsedTimeStop")) {
                    stop = qword(line);
                }
            }

            // The last entry in the output has no following HKEY_ line, so it is judged here.
            if (key != null && activeCapture(key, start, stop)) {
                source = appOf(key) + " (Windows capture)";
                return true;
            }
        }
        return false;
    }

    /**
     * Clipping apps that keep a capture open all the time, so their capture doesn't count as sharing.
     */
    private static final String[] ALWAYS_ON_CLIPPERS = {"medal", "outplayed", "insights", "overwolf"};

    private static boolean alwaysOnClipper(String app) {
        var lower = app.toLowerCase(Locale.ROOT);
        for (var prefix : ALWAYS_ON_CLIPPERS) {
            if (lower.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The app name from a key that ends in its executable. */
    private static String appOf(String key) {
        var name = key.substring(key.lastIndexOf('#') + 1);
        return name.endsWith(".exe") ? name.substring(0, name.length() - 4) : name;
    }

    /** No stop is a share in progress, but only if the process that said so is still here. */
    private static boolean activeCapture(String key, long start, long stop) {
        // A stop of 0 means no stop was written. A start of -1 (missing or unparsable) or 0 means
        // the app never started a capture.
        if (start <= 0 || stop != 0) return false;

        // OBS and the always-on clippers don't count here
        if (key.endsWith("#obs64.exe") || key.endsWith("#obs32.exe")) return false;
        if (alwaysOnClipper(appOf(key))) return false;

        // Turns the key's last segment into a path by reading '#' as a separator; for example
        // "c:#tools#app.exe" becomes "c:\tools\app.exe". The key was lowercased, so it compares
        // against lowercased commands.
        var exe = key.substring(key.lastIndexOf('\\') + 1).replace('#', '\\');
        // Windows FILETIME to Unix epoch milliseconds
        var started = start / 10_000 - 11_644_473_600_000L;

        // The exe must still be running, and not have been started after the capture began
        return ProcessHandle.allProcesses().anyMatch(process -> {
            var running = process.info().command().map(c -> c.toLowerCase(Locale.ROOT)).orElse("");
            // Matching either way round handles a recorded path that is longer or shorter than the
            // command the OS reports. An empty command never matches.
            if (running.isEmpty() || !(running.endsWith(exe) || exe.endsWith(running))) return false;
            // Allows 5 seconds of clock slack between the FILETIME and the process start. A
            // process whose start time can't be read is given the benefit and counts as running.
            return process.info().startInstant().map(at -> started >= at.toEpochMilli() - 5000).orElse(true);
        });
    }

    private static long qword(String line) {
        var hex = line.lastIndexOf("0x");
        if (hex < 0) return -1;
        try {
            // The value is read as unsigned hex, so a FILETIME with the top bit set doesn't fail
            // to parse.
            return Long.parseUnsignedLong(line.substring(hex + 2).trim(), 16);
        } catch (NumberFormatException e) {
            // Unparsable values become -1, which activeCapture treats as no start.
            return -1;
        }
    }

    /**
     * Desktop components whose video streams aren't a screen share.
     */
    private static final String[] DESKTOP_SHELLS = {
        "plasmashell", "kwin", "gnome-shell", "xdg-desktop-portal", "krunner", "spectacle"
    };

    private static boolean isDesktopShell(String about) {
        for (var shell : DESKTOP_SHELLS) {
            if (about.contains(shell)) return true;
        }
        return false;
    }

    private static String string(JsonObject node, String key) {
        var value = node.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** The command's output, or null when it fails or doesn't finish in time. */
    private static String run(int timeout_seconds, String... command) throws IOException, InterruptedException {
        Process process;
        try {
            process = new ProcessBuilder(command)
                .redirectErrorStream(false)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        } catch (IOException e) {
            // The message names the command that couldn't be started
            throw new IOException(command[0] + " isn't available", e);
        }

        byte[] bytes;
        try (var in = process.getInputStream()) {
            bytes = in.readAllBytes();
        }
        // The wait starts only after the output stream has been read to its end. The timeout then
        // bounds only the time from that point to exit.
        if (!process.waitFor(timeout_seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return null;
        }
        // A non-zero exit is treated like no output, so callers see null.
        return process.exitValue() == 0 ? new String(bytes, StandardCharsets.UTF_8) : null;
    }
}
