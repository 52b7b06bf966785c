package net.bravovan.velo.client.nowplaying;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Now Playing through the Windows System Media Transport Controls.
 *
 * <p>A companion PowerShell process does the talking to WinRT; Java and it
 * trade lines over its standard input and output. Commands go out only once
 * the helper has said it is ready; until then presses fall back to the media
 * keys.
 */
final class WindowsSmtc implements MediaBackend {

    private Process process;
    private Writer commands;
    private volatile MediaState latest;
    private volatile long lineAt;
    private long startedAt;
    private volatile boolean unsupported;
    private volatile boolean ready;
    private long firstStart;

    @Override
    public MediaState poll() throws Exception {
        ensureRunning();
        // A helper that has said nothing for eight seconds is taken as stuck.
        if (process != null && !unsupported
                && lineAt > 0 && System.nanoTime() - lineAt > 8_000_000_000L) {
            // Only stops the helper; the next poll's ensureRunning starts a fresh one, subject to
            // the ten-second gap.
            close();
        }
        // A helper that never said "ready" within six seconds of the first start.
        boolean silent = !ready && firstStart != 0 && System.nanoTime() - firstStart > 6_000_000_000L;
        // Without a working helper, offer plain media-key controls instead.
        if (unsupported || silent) {
            return new MediaState("windows", "Media keys",
                    "Play, pause and skip whatever is playing", null, null,
                    0, 0, System.nanoTime(), true, -1, true, true, false);
        }
        return latest;
    }

    /** Starts the helper, or brings it back if it fell over, at most every ten seconds. */
    private synchronized void ensureRunning() throws IOException {
        if (process != null && process.isAlive()) return;

        long now = System.nanoTime();
        // A helper that keeps dying is restarted at most every ten seconds; in between poll serves
        // whatever latest still holds.
        if (startedAt != 0 && now - startedAt < 10_000_000_000L) return;
        startedAt = now;
        // Never reset, so a helper that never gets ready still leads to the fallback.
        if (firstStart == 0) firstStart = now;

        // The script is written fresh to a new temporary file on every start.
        Path script = Files.createTempFile("velo-nowplaying", ".ps1");
        script.toFile().deleteOnExit();
        try (InputStream in = WindowsSmtc.class.getResourceAsStream("/assets/velo-client/nowplaying/smtc.ps1")) {
            if (in == null) throw new IOException("smtc.ps1 missing from the jar");
            byte[] body = in.readAllBytes();
            // A UTF-8 byte-order mark up front, so PowerShell reads the script
            // as UTF-8 rather than in the legacy code page.
            byte[] withBom = new byte[body.length + 3];
            withBom[0] = (byte) 0xEF;
            withBom[1] = (byte) 0xBB;
            withBom[2] = (byte) 0xBF;
            System.arraycopy(body, 0, withBom, 3, body.length);
            Files.write(script, withBom);
        }

        // The helper's error output goes to a log file when one can be made.
        Path log = Path.of("logs", "velo-nowplaying.log");
        try {
            Files.createDirectories(log.getParent());
        } catch (IOException ignored) {
            // With no log directory, the error output is discarded instead.
            log = null;
        }

        ProcessBuilder builder = new ProcessBuilder("powershell.exe",
                "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                // Without this a restrictive execution policy may refuse to run the script.
                "-ExecutionPolicy", "Bypass", "-File", script.toString());
        builder.redirectError(log == null ? ProcessBuilder.Redirect.DISCARD
                : ProcessBuilder.Redirect.to(log.toFile()));
        process = builder.start();

        OutputStream stdin = process.getOutputStream();
        commands = new OutputStreamWriter(stdin, StandardCharsets.UTF_8);
        // Zeroed, so the eight-second stuck check waits for the new helper's first line.
        lineAt = 0;

        // The reader is handed the process it was started for, so an old
        // helper dying can't clear what a newer one reported.
        Process mine = process;
        Thread reader = new Thread(() -> read(mine), "Velo Now Playing (Windows)");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Process mine) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(mine.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Any line, even one not understood, counts as a sign of life.
                lineAt = System.nanoTime();
                // Drop any stray byte-order mark before comparing.
                line = line.replace("\uFEFF", "").trim();
                if (line.equals("unsupported")) {
                    unsupported = true;
                    latest = null;
                    continue;
                }
                if (line.equals("ready")) {
                    // A "ready" line overrides an earlier "unsupported" from the same helper.
                    unsupported = false;
                    ready = true;
                    continue;
                }
                if (line.equals("none")) {
                    latest = null;
                    continue;
                }
                // Lines that are none of the keywords and don't start with a brace are ignored.
                if (line.startsWith("{")) {
                    // A malformed JSON line throws out of the loop and ends this reader, though
                    // the process itself lives on.
                    latest = parse(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        } catch (Exception ignored) {
            // The helper is gone; the next poll starts it again.
        }
        // Only clear the reading if this is still the current helper.
        if (mine == process) latest = null;
    }

    private static MediaState parse(JsonObject o) {
        // A missing or negative volume means the level can't be read.
        double volume = num(o, "volume", -1);
        return new MediaState(str(o, "player"),
                str(o, "title"), str(o, "artist"), str(o, "album"),
                str(o, "art"),
                (long) num(o, "length", 0), (long) num(o, "position", 0), System.nanoTime(),
                bool(o, "playing"),
                volume < 0 ? -1 : Math.min(1.0, volume),
                bool(o, "next"), bool(o, "prev"), bool(o, "seek"));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString();
        // Blank strings become null, the same as missing ones.
        return s.isBlank() ? null : s;
    }

    private static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** @return whether the helper was there to take the command. */
    private synchronized boolean send(String command) throws IOException {
        // May start a helper as a side effect; it will not be ready yet, so this command falls
        // back.
        ensureRunning();
        // A helper that hasn't said "ready", or said "unsupported", takes no commands.
        if (commands == null || process == null || !process.isAlive()
                || !ready || unsupported) return false;
        try {
            commands.write(command + "\n");
            commands.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Fallbacks press the Windows virtual media keys: 179 play/pause, 176 next, 177 previous.
    @Override
    public void playPause(MediaState on) throws Exception {
        if (!send("toggle")) MediaKeys.press(179);
    }
    @Override
    public void next(MediaState on) throws Exception {
        if (!send("next")) MediaKeys.press(176);
    }
    @Override
    public void previous(MediaState on) throws Exception {
        if (!send("prev")) MediaKeys.press(177);
    }

    @Override
    public void setVolume(MediaState on, double volume) throws Exception {
        // Locale.ROOT keeps the decimal point a dot; 0.5 goes out as "vol 0.500". Volume and seek
        // have no media-key fallback, so they are lost when the helper isn't ready.
        send(String.format(Locale.ROOT, "vol %.3f", volume));
    }

    @Override
    public void seek(MediaState on, long positionMs) throws Exception {
        send("seek " + positionMs);
    }

    @Override
    public synchronized void close() {
        if (process != null) {
            try { commands.close(); } catch (IOException ignored) {}
            process.destroy();
            process = null;
            commands = null;
            startedAt = 0;
            // Cleared with the helper, so the next one is asked afresh.
            unsupported = false;
        }
        // Cleared even when no process ran, so poll returns nothing until a new helper reports.
        latest = null;
    }
}
