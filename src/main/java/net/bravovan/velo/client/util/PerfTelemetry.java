/*
 * Collects one FPS sample per second of active play in at most three sessions per mod version,
 * then posts a single JSON report of the samples with hardware, mod and setting details. register
 * first calls claimSession, which counts sessions in a config-dir file and sets the install id and
 * session number that send later reads. A tick hook fills the shared fps list and calls send at
 * 300 samples, and a stopping hook sends what is left if there are at least 60 samples. The sent
 * flag lets send run only once per process, and the HTTP post runs on a virtual thread.
 */
package net.bravovan.velo.client.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.network.VeloServerClient;

/**
 * One-time performance report.
 *
 * Sent in at most three sessions per Velo version, counted from the update
 * onward. After that no further report is sent for that version.
 */
@Environment(EnvType.CLIENT)
public final class PerfTelemetry {
    private PerfTelemetry() {
    }

    /**
     * claimSession compares the stored count with this, so a fourth session on one version reports
     * nothing.
     */
    private static final int SESSIONS_AFTER_UPDATE = 3;

    /**
     * Number of samples that triggers the send; at one sample per second, a report holds at most
     * 300.
     */
    private static final int FPS_SECONDS = 300; // five minutes of play

    /**
     * Used by the send thread; connecting gets 8 seconds and each request its own 15.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    private static final List<Integer> fps = new ArrayList<>();
    private static long lastSample;
    private static boolean active, sent;

    public static void register() {
        // Running with -Dvelo.noTelemetry=true or in a development environment returns before
        // claimSession, so the counter file is left untouched.
        if (Boolean.getBoolean("velo.noTelemetry") || FabricLoader.getInstance().isDevelopmentEnvironment()) return;
        active = claimSession();
        if (!active) return; // not one of the three sessions we ask for
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (sent) return;
            boolean playing = client.field_1687 != null && client.field_1724 != null && ClientCompat.currentScreen() == null
                    && client.method_1569(); // an alt-tabbed game measures nothing
            int current = client.method_47599();
            long now = System.nanoTime();
            // At 20 ticks a second this keeps about every twentieth tick; ticks that fail the
            // playing check neither add a sample nor move lastSample.
            if (!playing || now - lastSample < 1_000_000_000L) return;
            lastSample = now;
            fps.add(current);
            if (fps.size() >= FPS_SECONDS) send();
        });
        // If the player quits before five minutes of samples, report what was
        // collected as long as there is at least a minute of it.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> { if (!sent && fps.size() >= 60) send(); });
    }

    /**
     * Counts sessions on the current Velo version and decides whether THIS is
     * one of the first three. Survives restarts via a small file in the config
     * directory; an update (version change) restarts the count. Fails closed:
     * unreadable state means no report.
     */
    private static boolean claimSession() {
        try {
            java.nio.file.Path file = FabricLoader.getInstance().getConfigDir()
                    .resolve("velo-client").resolve("perf-telemetry.json");
            // A file that is not a JSON object throws here and lands in the catch, so broken state
            // means no report.
            com.google.gson.JsonObject state = java.nio.file.Files.exists(file)
                    ? com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject()
                    : new com.google.gson.JsonObject();
            String version = veloVersion();
            // Kept across version changes; it is the first 16 hex digits of a random UUID.
            if (!state.has("install")) // random id
                state.addProperty("install", java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            // The stored count applies only when the stored version matches the current one;
            // otherwise it restarts at 0. Example: a stored 1.2 with 3 sessions while running 1.3
            // gives 0, writes 1 and reports, whereas running 1.2 again returns false below without
            // rewriting the file.
            int sessions = version.equals(state.has("version") ? state.get("version").getAsString() : "")
                    && state.has("sessions") ? state.get("sessions").getAsInt() : 0;
            if (sessions >= SESSIONS_AFTER_UPDATE) return false;
            state.addProperty("version", version);
            state.addProperty("sessions", sessions + 1);
            // The file is written before the fields are set, so a failed write returns false and
            // this session sends nothing.
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, state.toString(), java.nio.charset.StandardCharsets.UTF_8);
            install = state.get("install").getAsString();
            session = sessions + 1;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String install = "";
    private static int session;

    /** The processor name, from one targeted OS query. */
    private static String cpuName() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                Process p = new ProcessBuilder("reg", "query",
                        "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "/v", "ProcessorNameString")
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
                // The name follows the REG_SZ marker, so the text after its 6 characters is
                // trimmed and returned; without the marker the PROCESSOR_IDENTIFIER environment
                // variable is returned, which may be null.
                int i = out.indexOf("REG_SZ");
                return i < 0 ? System.getenv("PROCESSOR_IDENTIFIER") : out.substring(i + 6).trim();
            }
            if (os.contains("mac")) {
                Process p = new ProcessBuilder("sysctl", "-n", "machdep.cpu.brand_string").redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
                p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
                return out.isEmpty() ? null : out;
            }
            // Elsewhere the first model name line of /proc/cpuinfo is used; a missing file or no
            // such line gives null.
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of("/proc/cpuinfo")))
                if (line.startsWith("model name")) return line.substring(line.indexOf(':') + 1).trim();
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String veloVersion() {
        return FabricLoader.getInstance().getModContainer("velo-client")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    private static void send() {
        // Set first, so the tick and stopping hooks cannot both send, even when the list turns out
        // empty.
        sent = true;
        List<Integer> samples = new ArrayList<>(fps);
        if (samples.isEmpty()) return;
        JsonObject r = new JsonObject();
        String v = veloVersion();
        // Drops build metadata after a plus sign: 1.4.0+build7 becomes 1.4.0.
        r.addProperty("velo", v.contains("+") ? v.substring(0, v.indexOf('+')) : v);
        r.addProperty("mc", FabricLoader.getInstance().getModContainer("minecraft")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?"));
        r.addProperty("install", install);
        r.addProperty("session", session); // 1..SESSIONS: when in the update's lifetime this was

        // Neutral hardware string — no usernames, no paths.
        r.addProperty("os", System.getProperty("os.name", "?").replaceAll("[^A-Za-z0-9 .]", "") + " "
                + System.getProperty("os.arch", ""));
        r.addProperty("cores", Runtime.getRuntime().availableProcessors());
        try {
            var os = (com.sun.management.OperatingSystemMXBean)
                    java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            // Total physical memory divided by 2^30 bytes and rounded: 17,179,869,184 bytes gives
            // 16.
            r.addProperty("ramGb", Math.round(os.getTotalMemorySize() / 1073741824.0));
        } catch (Throwable ignored) {
        } // unavailable on alt runtimes: the field is simply omitted
        r.addProperty("heapMaxMb", Runtime.getRuntime().maxMemory() >> 20);
        String gpu = GpuInfo.describe(); // may be null
        if (gpu != null) {
            // Any case of vulkan in the GPU description gives vulkan; everything else is reported
            // as opengl.
            r.addProperty("backend", gpu.toLowerCase(java.util.Locale.ROOT).contains("vulkan") ? "vulkan" : "opengl");
            // Cuts from the first opening parenthesis, with the whitespace before it, to the end:
            // Card X (driver 5) becomes Card X.
            r.addProperty("gpu", gpu.replaceAll("\\s*\\(.*$", "").trim());
        }
        // Counts every mod container, nested ones included, unlike the top-level modList below.
        r.addProperty("mods", net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods().size());
        // CPU name and the full GPU string
        String cpu = cpuName();
        if (cpu != null) r.addProperty("cpu", cpu);
        if (gpu != null) r.addProperty("gpuDriver", gpu.length() > 160 ? gpu.substring(0, 160) : gpu);

        // Enabled Velo modules, sorted by id.
        JsonArray modules = new JsonArray();
        net.bravovan.velo.module.ModuleRegistry.all().stream().filter(net.bravovan.velo.module.Module::isEnabled)
                .map(net.bravovan.velo.module.Module::id).sorted().forEach(modules::add);
        r.add("moduleList", modules);
        // the whole mod list ("id@version", top-level only)
        JsonArray modList = new JsonArray();
        // Containers that have a containing mod are skipped, so jar-in-jar mods stay out of the
        // list.
        net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods().stream()
                .filter(m -> m.getContainingMod().isEmpty())
                .map(m -> m.getMetadata().getId() + "@" + m.getMetadata().getVersion().getFriendlyString())
                // java/minecraft/fabricloader are the environment, not a loadout
                .filter(id -> !id.startsWith("java@") && !id.startsWith("minecraft@") && !id.startsWith("fabricloader@"))
                .sorted().forEach(modList::add);
        r.add("modList", modList);
        r.addProperty("launchMs", net.bravovan.velo.client.devtools.StartupTimer.readyMs);
        r.addProperty("heapMb", MemoryTrim.trimmedUsedMb); // heap after the trim
        List<Integer> sorted = new ArrayList<>(samples);
        java.util.Collections.sort(sorted);
        r.addProperty("fpsAvg", (int) Math.round(samples.stream().mapToInt(Integer::intValue).average().orElse(0)));
        // Index floor(n × 0.05) − 1, clamped at 0: 300 samples pick index 14, the 15th lowest; 60
        // samples pick index 2.
        r.addProperty("fpsLow", sorted.get(Math.max(0, (int) Math.floor(sorted.size() * 0.05) - 1))); // 5th percentile
        r.addProperty("seconds", samples.size());
        // Any failure reading the setting just leaves renderDistance out.
        try { r.addProperty("renderDistance", (Number) class_310.method_1551().field_1690.method_42503().method_41753()); } catch (Throwable ignored) {}

        // Neither the client tick nor shutdown waits on the network.
        Thread.ofVirtual().name("velo-perf-telemetry").start(() -> {
            try {
                String base = VeloServerClient.serverBaseUrl();
                // No server address means no report, and since sent is already true nothing tries
                // again.
                if (base == null) return;
                HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v1/telemetry/perf"))
                        .timeout(Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(r.toString())).build(),
                        HttpResponse.BodyHandlers.discarding());
                BravoVan.LOGGER.info("[Velo] performance report sent (session {} after the update)", session);
            } catch (Exception ignored) {
            } // a failed send is not retried
        });
    }
}
