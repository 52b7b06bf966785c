/*
 * Finds an ffmpeg executable that actually runs, and downloads and unpacks one into Velo's tools
 * folder when none does. It also picks an H.264 encoder by test-encoding candidates in order.
 * Shared state lives in static volatile fields: the resolved binary, the chosen encoder, the
 * download flag, the last problem message and the cached encoder listing. binary() backs every
 * lookup, and ensure() runs the download on a virtual thread, then clears binary so the new file
 * is found. encoder(int) probes once, caches the pick, and builds fresh arguments for each
 * requested bitrate, while demoteHardwareEncoder and resetProbe control which candidates a later
 * probe may choose.
 */
package net.bravovan.velo.client.clips;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.VeloPaths;

/**
 * Finds or downloads FFmpeg for Clips Pro, and picks which of ffmpeg's H.264 encoders gets used.
 */
public final class FfmpegTool {
    /**
     * name is the value passed to -c:v and label is used for logging. args is empty in the cached
     * probe result and holds the full codec argument list in the records returned by encoder(int).
     */
    public record Encoder(String name, String label, List<String> args) {
    }

    /**
     * Path of the ffmpeg that last passed works(), or null when none was found yet or after a
     * download reset it. It may be the bare command "ffmpeg", which the process launcher resolves
     * through PATH.
     */
    private static volatile Path binary;
    /**
     * Encoder chosen by the last successful probe, stored with empty args. demoteHardwareEncoder
     * clears it.
     */
    private static volatile Encoder encoder;
    private static volatile boolean downloading;
    /**
     * Message from the last failed download or failed probe. A successful download sets it back to
     * null.
     */
    private static volatile String problem;
    /**
     * Raw output of "ffmpeg -encoders", read once and reused. It is an empty string after an
     * error, which makes hasEncoder return false for any name.
     */
    private static volatile String encoderList;

    private FfmpegTool() {
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean mac() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("mac") || os.contains("darwin");
    }

    private static Path toolsDir() {
        return VeloPaths.root().resolve("tools").resolve("ffmpeg");
    }

    private static Path bundled() {
        return toolsDir().resolve(windows() ? "ffmpeg.exe" : "ffmpeg");
    }

    public static boolean downloading() {
        return downloading;
    }

    public static String problem() {
        return problem;
    }

    public static Path binary() {
        Path known = binary;
        // When no candidate runs, nothing is cached, so every later call repeats all these probes,
        // and each probe spawns a process.
        if (known != null) return known;
        // What Velo downloaded is preferred, then whatever the machine already has.
        if (Files.isExecutable(bundled()) && works(bundled().toString())) {
            binary = bundled();
        } else if (works("ffmpeg")) {
            binary = Path.of("ffmpeg");
        } else {
            // These fixed install paths are checked only when neither the bundled copy nor the
            // PATH lookup works. The first one that runs is cached and returned at once.
            for (String candidate : new String[]{"/opt/homebrew/bin/ffmpeg", "/usr/local/bin/ffmpeg"}) {
                if (Files.isExecutable(Path.of(candidate)) && works(candidate)) {
                    binary = Path.of(candidate);
                    return binary;
                }
            }
        }
        return binary;
    }

    private static boolean works(String command) {
        try {
            // The command counts as usable when "-version" exits with code 0 within ten seconds. A
            // missing executable makes start() throw, which yields false.
            Process process = new ProcessBuilder(command, "-hide_banner", "-version")
                    .redirectErrorStream(true)
                    .start();
            // Output is drained before waiting so the child cannot stall on a full pipe.
            // readAllBytes only returns at end of stream, so the wait normally finds the process
            // already finished.
            process.getInputStream().readAllBytes();
            return process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls {@code done} with null once FFmpeg is available, or with the problem; downloads it on a
     * background thread if needed. Does nothing while a download is already running.
     */
    public static void ensure(Consumer<String> done) {
        // binary() may itself start probe processes here, on the caller's thread.
        if (binary() != null) {
            done.accept(null);
            return;
        }
        if (downloading) return;
        // Set before the thread starts, so later calls return early without calling done until the
        // finally block clears it.
        downloading = true;
        Thread.ofVirtual().name("velo-ffmpeg-download").start(() -> {
            String result = null;
            try {
                download();
                // Forget the earlier lookup so the downloaded binary gets found.
                binary = null;
                if (binary() == null) result = "The downloaded FFmpeg doesn't run on this PC";
            } catch (Exception e) {
                BravoVan.LOGGER.warn("Couldn't download FFmpeg for Clips Pro", e);
                result = "Couldn't download FFmpeg: " + e.getMessage();
            } finally {
                // Cleared in finally so a failed download doesn't block retries. It is cleared
                // before done runs, so the callback may start another ensure.
                downloading = false;
            }
            // On success result is null, which also clears any earlier problem message.
            problem = result;
            done.accept(result);
        });
    }

    private static String downloadUrl() {
        // The arm flag only matters on the Linux path: it is set when os.arch contains "aarch64"
        // or "arm". Windows and macOS get zip archives. Whether the URL ends in ".tar.xz" decides
        // how download() unpacks it.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm");
        if (windows()) {
            return "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/"
                    + "ffmpeg-master-latest-win64-gpl.zip";
        }
        if (mac()) {
            return "https://evermeet.cx/ffmpeg/getrelease/zip";
        }
        return "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/"
                + (arm ? "ffmpeg-master-latest-linuxarm64-gpl.tar.xz"
                        : "ffmpeg-master-latest-linux64-gpl.tar.xz");
    }

    private static void download() throws Exception {
        Files.createDirectories(toolsDir());
        String url = downloadUrl();
        // Redirects are followed so the final file is fetched. Connecting may take 20 seconds and
        // the whole request 10 minutes.
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .connectTimeout(Duration.ofSeconds(20))
                .build();
        // The archive is written into the tools folder under a name matching its format, and the
        // finally block at the end removes it once unpacking is done.
        Path archive = toolsDir().resolve(url.endsWith(".tar.xz") ? "download.tar.xz" : "download.zip");
        HttpResponse<Path> response = http.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(10)).GET().build(),
                HttpResponse.BodyHandlers.ofFile(archive));
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());

        try {
            if (url.endsWith(".tar.xz")) {
                // Only the Linux builds come as .tar.xz; they are unpacked with the system's tar.
                Path unpack = toolsDir().resolve("unpack");
                Files.createDirectories(unpack);
                Process tar = new ProcessBuilder("tar", "-xJf", archive.toString(), "-C", unpack.toString())
                        .redirectErrorStream(true)
                        .start();
                tar.getInputStream().readAllBytes();
                if (!tar.waitFor(5, TimeUnit.MINUTES) || tar.exitValue() != 0) {
                    throw new IOException("Couldn't unpack FFmpeg (tar)");
                }
                try (Stream<Path> files = Files.walk(unpack)) {
                    // Takes the first file named ffmpeg whose parent directory is named bin, in
                    // the order the walk meets them.
                    Path found = files.filter(p -> p.getFileName().toString().equals("ffmpeg")
                                    && p.getParent().getFileName().toString().equals("bin"))
                            .findFirst()
                            .orElseThrow(() -> new IOException("No ffmpeg in the download"));
                    // Replaces any earlier bundled binary.
                    Files.move(found, bundled(), StandardCopyOption.REPLACE_EXISTING);
                }
                deleteTree(unpack);
            } else {
                String wanted = windows() ? "ffmpeg.exe" : "ffmpeg";
                boolean found = false;
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        String name = entry.getName();
                        if (entry.isDirectory()) continue;
                        // Matches the executable at the zip's root or at any depth below it. The
                        // first match is extracted and the loop stops.
                        if (name.equals(wanted) || name.endsWith("/" + wanted)) {
                            // copy reads from the ZipInputStream, which supplies only the current
                            // entry's bytes.
                            copy(zip, bundled());
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) throw new IOException("No " + wanted + " in the download");
            }
            // Marks the file executable so the Files.isExecutable check in binary() accepts it.
            bundled().toFile().setExecutable(true);
        } finally {
            Files.deleteIfExists(archive);
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        // Writes to a sibling ".part" file first and then moves it over the target, so the target
        // name only appears after the copy completes. For example, ffmpeg.exe is first written as
        // ffmpeg.exe.part.
        Path temp = target.resolveSibling(target.getFileName() + ".part");
        Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order sorts each child path after its parent, so files and subfolders are
            // deleted before the directories that hold them.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /** Whether this ffmpeg was built with the named encoder at all (no test encode). */
    public static boolean hasEncoder(String name) {
        Path ffmpeg = binary();
        if (ffmpeg == null) return false;
        if (encoderList == null) {
            try {
                Process p = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-encoders")
                        .redirectErrorStream(true).start();
                encoderList = new String(p.getInputStream().readAllBytes(),
                        StandardCharsets.UTF_8);
                p.waitFor(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                encoderList = "";
            }
        }
        // The spaces on both sides make the name match only as a whole word in the listing, not as
        // the prefix of a longer encoder name.
        return encoderList.contains(" " + name + " ");
    }

    /** Encoders that were tried and came back broken, so the probe never picks them again. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    /**
     * Set when a probe finds no working candidate. encoder(int) then returns null without probing
     * again until resetProbe.
     */
    private static volatile boolean noneWorks;

    /**
     * Drops the current hardware encoder after the recorder reports it failing, so the next probe
     * picks another one.
     *
     * @return whether a hardware encoder was dropped
     */
    public static boolean demoteHardwareEncoder() {
        Encoder known = encoder;
        // Returns false when nothing is cached or the cached encoder is libx264, so the software
        // fallback never lands in FAILED through this method.
        if (known == null || known.name().equals("libx264")) return false;
        FAILED.add(known.name());
        // Clearing the cache makes the next encoder(int) call probe again, skipping every name in
        // FAILED.
        encoder = null;
        return true;
    }

    public static void resetProbe() {
        // Only the failure record is cleared. An encoder that is already cached stays in use.
        noneWorks = false;
        FAILED.clear();
    }

    private static volatile boolean quieted;

    /** On Windows, turns off the system error dialogs a crashing encoder probe would otherwise show. */
    public static void quietCrashDialogs() {
        if (quieted || !System.getProperty("os.name", "").toLowerCase().contains("win")) return;
        // Set before the attempt, so a failed attempt is not retried.
        quieted = true;
        // Calls kernel32's SetErrorMode through the foreign-function API, looked up reflectively.
        try {
            // Every type is looked up by name, so any class, method or link failure ends in the
            // catch below instead of stopping the probe.
            Class<?> linkerC = Class.forName("java.lang.foreign.Linker");
            Class<?> arenaC = Class.forName("java.lang.foreign.Arena");
            Class<?> lookupC = Class.forName("java.lang.foreign.SymbolLookup");
            Class<?> layoutC = Class.forName("java.lang.foreign.MemoryLayout");
            Class<?> descC = Class.forName("java.lang.foreign.FunctionDescriptor");
            Class<?> segmentC = Class.forName("java.lang.foreign.MemorySegment");
            Class<?> optionC = Class.forName("java.lang.foreign.Linker$Option");
            Object linker = linkerC.getMethod("nativeLinker").invoke(null);
            // kernel32 is looked up in the global arena, so the library stays loaded for the life
            // of the JVM.
            Object kernel32 = lookupC.getMethod("libraryLookup", String.class, arenaC)
                    .invoke(null, "kernel32", arenaC.getMethod("global").invoke(null));
            @SuppressWarnings("unchecked")
            Optional<Object> symbol = (Optional<Object>)
                    lookupC.getMethod("find", String.class).invoke(kernel32, "SetErrorMode");
            if (symbol.isEmpty()) return;
            Object javaInt = Class.forName("java.lang.foreign.ValueLayout").getField("JAVA_INT").get(null);
            // The MemoryLayout varargs must be passed as a typed array through reflection. The
            // resulting descriptor is an int function taking one int.
            Object args = Array.newInstance(layoutC, 1);
            Array.set(args, 0, javaInt);
            Object descriptor = descC.getMethod("of", layoutC, args.getClass()).invoke(null, javaInt, args);
            // An empty Linker.Option array fills the trailing varargs parameter of downcallHandle.
            MethodHandle setErrorMode = (MethodHandle)
                    linkerC.getMethod("downcallHandle", segmentC, descC, Array.newInstance(optionC, 0).getClass())
                            .invoke(linker, symbol.get(), descriptor, Array.newInstance(optionC, 0));
            // SEM_FAILCRITICALERRORS | SEM_NOGPFAULTERRORBOX | SEM_NOOPENFILEERRORBOX
            setErrorMode.invoke(0x8003);
        } catch (Throwable ignored) {
            // Best effort; the worst outcome is a dialog the user closes.
        }
    }

    /** The encoder to use, with the arguments that go with it, for a target bitrate. */
    public static Encoder encoder(int bitrateKbps) {
        Encoder known = encoder;
        // After a scan in which nothing worked, this returns null at once rather than repeating up
        // to five slow test encodes.
        if (known == null && noneWorks) return null;
        if (known == null) {
            Path ffmpeg = binary();
            if (ffmpeg == null) return null;
            // Hardware encoders first, software x264 last.
            List<String[]> candidates = new ArrayList<>();
            if (mac()) {
                candidates.add(new String[]{"h264_videotoolbox", "Apple VideoToolbox"});
            } else {
                candidates.add(new String[]{"h264_nvenc", "NVIDIA NVENC"});
                candidates.add(new String[]{"h264_amf", "AMD AMF"});
                candidates.add(new String[]{"h264_qsv", "Intel Quick Sync"});
                if (linux()) {
                    candidates.add(new String[]{"h264_vaapi", "VA-API"});
                }
            }
            candidates.add(new String[]{"libx264", "x264 (CPU)"});

            // The first candidate that is not in FAILED and passes encodes() wins. Each test may
            // take up to 15 seconds, so a full scan can take over a minute.
            for (String[] candidate : candidates) {
                if (FAILED.contains(candidate[0])) continue;
                if (encodes(ffmpeg, candidate[0])) {
                    known = new Encoder(candidate[0], candidate[1], List.of());
                    break;
                }
            }
            if (known == null) {
                problem = "None of FFmpeg's H.264 encoders works on this PC";
                noneWorks = true;
                return null;
            }
            // Cached with empty args. The arguments for this call are built below from the
            // bitrate.
            encoder = known;
            BravoVan.LOGGER.info("Clips Pro: encoding with {}", known.label());
        }

        // For example, 6000 kbps becomes "6000k".
        String rate = bitrateKbps + "k";
        List<String> args = new ArrayList<>(List.of("-c:v", known.name()));
        switch (known.name()) {
            case "h264_nvenc" -> args.addAll(List.of(
                    "-preset", "p4", "-tune", "ll", "-rc", "cbr", "-b:v", rate));
            case "h264_amf" -> args.addAll(List.of(
                    "-quality", "speed", "-rc", "cbr", "-b:v", rate));
            case "h264_qsv" -> args.addAll(List.of(
                    "-preset", "veryfast", "-b:v", rate));
            case "h264_videotoolbox" -> args.addAll(List.of(
                    "-realtime", "1", "-b:v", rate));
            case "h264_vaapi" -> args.addAll(List.of("-b:v", rate));
            // libx264 gets a buffer twice the bitrate, for example "12000k" for 6000. Threads are
            // half the processors, clamped to 1 through 4: 12 processors give 6, capped at 4, and
            // 1 processor gives 0, raised to 1.
            default -> args.addAll(List.of(
                    "-preset", "ultrafast", "-tune", "zerolatency",
                    "-b:v", rate, "-maxrate", rate, "-bufsize", (bitrateKbps * 2) + "k",
                    "-threads", String.valueOf(Math.max(1,
                            Math.min(4, Runtime.getRuntime().availableProcessors() / 2)))));
        }
        // A new record on every call carries the args for this bitrate, while the cached encoder
        // keeps its empty list.
        return new Encoder(known.name(), known.label(), args);
    }

    /** The first DRM render node present, or renderD128 if none is found. */
    public static String vaapiDevice() {
        // Checks renderD128 through renderD135 in order.
        for (int i = 128; i < 136; i++) {
            Path node = Path.of("/dev/dri/renderD" + i);
            if (Files.exists(node)) return node.toString();
        }
        // Returned even if that node is missing, in which case the VA-API probe fails and the next
        // candidate is tried.
        return "/dev/dri/renderD128";
    }

    private static boolean linux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    private static boolean encodes(Path ffmpeg, String name) {
        // Probes an encoder with a short test encode of a black clip.
        quietCrashDialogs();
        Process process = null;
        try {
            List<String> command = new ArrayList<>(List.of(ffmpeg.toString(),
                    "-hide_banner", "-loglevel", "error"));
            if ("h264_vaapi".equals(name)) {
                // VA-API needs its device, and the frames uploaded to it.
                command.addAll(List.of(
                        "-vaapi_device", vaapiDevice(),
                        "-f", "lavfi", "-i", "color=c=black:s=1280x720:r=60",
                        "-frames:v", "12", "-vf", "format=nv12,hwupload",
                        "-c:v", name, "-f", "null", "-"));
            } else {
                // Encodes twelve frames of a 1280x720 black source into the null muxer. Success
                // means the process exits with code 0.
                command.addAll(List.of("-f", "lavfi", "-i", "color=c=black:s=1280x720:r=60",
                        "-frames:v", "12", "-pix_fmt", "yuv420p", "-c:v", name, "-f", "null", "-"));
            }
            // Output is discarded rather than read, so the child cannot stall on a full pipe.
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // An encoder that hangs is killed after 15 seconds and counts as failed.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (Exception e) {
            if (process != null) process.destroyForcibly();
            return false;
        }
    }

}
