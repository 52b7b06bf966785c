package net.bravovan.velo.client.browser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.EnumProgress;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.VeloPaths;
import org.cef.CefApp;

/**
 * The one Chromium (JCEF) runtime all browser views share. The first {@link #ensure()} starts it
 * in the background: the natives for this platform are fetched once (~120 MB) into
 * {@code <velo>/jcef/bundle}, then CEF starts off-screen with its cache in {@code jcef/cache}.
 * The message loop runs from the render thread through {@link #pump()}.
 */
@Environment(EnvType.CLIENT)
public final class CefRuntime {
    private CefRuntime() {}

    @Environment(EnvType.CLIENT)
    public enum State { IDLE, DOWNLOADING, STARTING, READY, FAILED }

    private static volatile State state = State.IDLE;
    private static volatile CefApp app;
    private static volatile String error, errorDetail;
    private static volatile String progressText = "";
    private static volatile double progress;

    private static Path dir() {
        return VeloPaths.root().resolve("jcef");
    }

    /** The running CEF app; only valid once {@link #ensure()} said true. */
    public static CefApp app() {
        return app;
    }

    /** True when the runtime is ready; otherwise starts it (once) and answers false. */
    public static synchronized boolean ensure() {
        // Only IDLE starts a setup. While downloading or starting, this answers false without
        // starting again, and FAILED waits for retry().
        if (state == State.READY) return true;
        if (state == State.IDLE) start();
        return false;
    }

    private static void start() {
        // Set under the lock before the thread exists, so a second ensure() during setup cannot
        // start another thread.
        state = State.STARTING;
        error = null;
        errorDetail = null;
        Thread.ofPlatform().daemon().name("velo-cef-setup").start(() -> {
            try {
                // The cache is wiped before CEF opens it. The marker is removed only after the
                // cache is gone, so a failed delete leaves it for the next start.
                Path marker = dir().resolve("clear-data");
                if (Files.exists(marker)) {
                    deleteTree(dir().resolve("cache"));
                    Files.delete(marker);
                }
                CefAppBuilder builder = new CefAppBuilder();
                builder.setInstallDir(dir().resolve("bundle").toFile());
                builder.getCefSettings().windowless_rendering_enabled = true;
                builder.getCefSettings().root_cache_path = dir().resolve("cache").toAbsolutePath().toString();
                builder.setProgressHandler((step, percent) -> {
                    // INITIALIZED leaves the state as it is; READY comes only after build()
                    // returns.
                    if (step == EnumProgress.DOWNLOADING || step == EnumProgress.EXTRACTING) state = State.DOWNLOADING;
                    else if (step != EnumProgress.INITIALIZED) state = State.STARTING;
                    // A negative percent means unknown: progress shows 0 and the text has no
                    // figure. A percent of 42.0 gives 0.42 and "downloading 42%".
                    progress = percent < 0 ? 0 : percent / 100.0;
                    progressText = step.name().toLowerCase(Locale.ROOT)
                            + (percent < 0 ? "" : String.format(Locale.ROOT, " %.0f%%", percent));
                });
                app = builder.build();
                state = State.READY;
            } catch (Throwable t) {
                error = "Chromium couldn't be set up on this PC";
                errorDetail = t.toString();
                state = State.FAILED;
                BravoVan.LOGGER.warn("Browser runtime failed to start", t);
            }
        });
    }

    /** Runs CEF's pending work; call every frame while a page is shown. */
    public static void pump() {
        // Read once, because shutdown() may clear the field between the check and the call.
        CefApp a = app;
        if (a != null && state == State.READY) a.doMessageLoopWork(0);
    }

    public static synchronized void shutdown() {
        CefApp a = app;
        // Cleared before dispose so pump() stops using it. If setup is still running there is no
        // app yet, and the state is left alone.
        app = null;
        if (a != null) {
            state = State.IDLE;
            a.dispose();
        }
    }

    /** After a failure: try the setup again. */
    public static synchronized void retry() {
        if (state != State.FAILED) return;
        // Back to IDLE is the only way ensure() will start a setup again.
        state = State.IDLE;
        ensure();
    }

    /** Cookies, logins and cache are wiped the next time the runtime starts. */
    public static void clearDataOnNextStart() {
        try {
            Files.createDirectories(dir());
            // Only the file's existence matters; start() deletes it after wiping the cache.
            Files.writeString(dir().resolve("clear-data"), "");
        } catch (IOException e) {
            BravoVan.LOGGER.warn("Couldn't mark the browser data for clearing", e);
        }
    }

    public static State state() {
        return state;
    }

    public static String error() {
        return error;
    }

    public static String errorDetail() {
        return errorDetail;
    }

    public static String progressText() {
        return progressText;
    }

    /** Download progress, 0..1. */
    public static double progress() {
        return progress;
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order visits children before their directories, so each directory is empty
            // when deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
