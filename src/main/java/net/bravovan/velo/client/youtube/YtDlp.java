package net.bravovan.velo.client.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.VeloPaths;

/**
 * Drives the yt-dlp single binary instead of talking to YouTube's player API ourselves. The binary is
 * downloaded into the config folder on first use and asked for what the player should play (a separate
 * video+audio pair where available). A system yt-dlp on PATH is used as a fallback if the download fails.
 */
public final class YtDlp {

    /**
     * For Twitch results id holds the full link, not an 11-character video id.
     */
    public record Result(String id, String title, String channel, double seconds, String thumb,
            boolean live) {
        public Result(String id, String title, String channel, double seconds) {
            this(id, title, channel, seconds, null, false);
        }

        public String thumbnail() {
            return thumb != null ? thumb : "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
        }
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
    }

    private static boolean mac() {
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        return os.contains("mac") || os.contains("darwin");
    }

    /**
     * audio is null when one URL carries both tracks; userAgent is null when the format gave none.
     */
    public record Stream(String id, String title, String channel, double seconds, int width, int height,
            double fps, String video, String audio, String userAgent, boolean live) {
    }

    /**
     * Group 1 is either videos/<digits> or a 3 to 25 character login, and must be followed by /,
     * ?, # or the end.
     */
    private static final Pattern TWITCH = Pattern.compile("(?:https?://)?(?:www\\.|m\\.)?twitch\\.tv/" +
            "(videos/\\d+|[A-Za-z0-9_]{3,25})(?:[/?#]|$)");
    private static final Pattern CLIP = Pattern.compile("(?:clips\\.twitch\\.tv/(?:embed\\?clip=)?|" +
            "twitch\\.tv/[A-Za-z0-9_]+/clip/)([A-Za-z0-9_-]{4,100})");
    private static final Pattern ID = Pattern.compile("(?:v=|youtu\\.be/|/shorts/|/live/|/embed/)" +
            "([A-Za-z0-9_-]{11})");

    private static volatile Path binary;
    // Fix-it-and-go state: the update runs once, at most — zero cost until YouTube breaks downloads.
    private static volatile boolean updatedThisSession;

    private YtDlp() {
    }

    private static Path bundled() {
        return VeloPaths.root().resolve("tools").resolve("yt-dlp")
                .resolve(YtDlp.windows() ? "yt-dlp.exe" : "yt-dlp");
    }

    public static String videoId(String text) {
        if (text == null) return null;
        String t = text.trim();
        // A bare 11-character token is taken as the id itself.
        if (t.matches("[A-Za-z0-9_-]{11}") && !t.contains(" ")) return t;
        Matcher m = ID.matcher(t);
        return m.find() ? m.group(1) : null;
    }

    /** A Twitch channel page, clip or video URL → the normalized link (channel login, lowercased), or null. */
    public static String twitchLink(String text) {
        if (text == null) return null;
        Matcher clip = CLIP.matcher(text.trim());
        // Clips are matched first; "twitch.tv/name/clip/slug" would otherwise match the channel
        // pattern as "name".
        if (clip.find()) return "https://clips.twitch.tv/" + clip.group(1);
        Matcher m = TWITCH.matcher(text.trim());
        if (!m.find()) return null;
        String path = m.group(1);
        // These are site pages that fit the login pattern, not channels.
        if (path.equalsIgnoreCase("directory") || path.equalsIgnoreCase("videos")) return null;
        // A videos/NNN path is kept as-is; only channel logins are lowercased.
        return "https://www.twitch.tv/" + (path.startsWith("videos/") ? path
                : path.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * YouTube Shorts for a theme — searched with a Shorts filter, then kept by the actual URL (/shorts/ or a
     * short runtime) so nothing else leaks in.
     */
    public static List<Result> shorts(String query, int skip, int count) throws IOException {
        String q = (query == null || query.isBlank()) ? "minecraft" : query.trim();
        String search = "https://www.youtube.com/results?search_query="
                + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&sp=EgQQARgB";
        List<Result> results = new ArrayList<>();
        // Playlist positions are 1-based. For skip 10 and count 8 this asks for items 11 to 34;
        // threefold over-fetch because the filter drops non-Shorts. The result is not trimmed to
        // count.
        collectShorts(runUpdating(List.of("--flat-playlist", "--no-warnings", "-J",
                "--playlist-start", String.valueOf(skip + 1),
                "--playlist-end", String.valueOf(skip + count * 3),
                search), 60), results);
        // The Shorts feed is read from its start, so it is only used on the first page; later
        // pages would just repeat it. Ids already present are skipped by collectShorts.
        if (results.size() < 4 && skip == 0) {
            // Thin on theme search results: top them up from the Shorts feed.
            collectShorts(runUpdating(List.of("--flat-playlist", "--no-warnings", "-J",
                    "--playlist-end", String.valueOf(count * 2),
                    "https://www.youtube.com/hashtag/shorts"), 60), results);
        }
        return results;
    }

    /**
     * Appends to out, skipping ids already in it, including those from an earlier pass.
     */
    private static void collectShorts(String json, List<Result> out) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray entries = root.has("entries") ? root.getAsJsonArray("entries") : new JsonArray();
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            String id = str(o, "id");
            String url = nonNull(str(o, "url"), "");
            double seconds = num(o, "duration");
            // A missing duration reads as 0, so such an entry only counts when its URL says
            // /shorts/.
            boolean shortLike = url.contains("/shorts/") || (seconds > 0 && seconds <= 75);
            if (id == null || id.length() != 11 || !shortLike
                    || out.stream().anyMatch(r -> r.id().equals(id))) continue;
            String channel = str(o, "channel");
            out.add(new Result(id, nonNull(str(o, "title"), "Short"),
                    channel != null ? channel : nonNull(str(o, "uploader"), ""), seconds));
        }
    }

    public static boolean twitchVideo(String link) {
        return link != null && (link.contains("/videos/") || link.contains("clips.twitch.tv/"));
    }

    /**
     * A channel's live stream (first, when currently live) followed by its most recent uploads.
     */
    public static List<Result> twitch(String channel, int count) throws IOException {
        String link = twitchLink(channel);
        // Free text loses every character outside letters, digits and underscore. For example, "
        // Some_Name! " becomes "some_name".
        String name = link != null ? link.substring(link.lastIndexOf('/') + 1)
                : channel.trim().replaceAll("[^A-Za-z0-9_]", "").toLowerCase(java.util.Locale.ROOT);
        // Nothing usable was left of the input, so no process is started.
        if (name.isEmpty()) return java.util.List.of();
        String home = "https://www.twitch.tv/" + name;
        // The live card needs its own resolve; starting it first overlaps it with the uploads listing.
        // Worst-quality pick keeps the extra fetch light.
        java.util.concurrent.CompletableFuture<Result> live = java.util.concurrent.CompletableFuture
                .supplyAsync(() -> {
                    try {
                        JsonObject o = JsonParser.parseString(run(List.of("--no-warnings", "-J",
                                "--skip-download", "-f", "worst/best", home), 40)).getAsJsonObject();
                        String title = nonNull(str(o, "description"), nonNull(str(o, "title"), name));
                        return new Result(home, title, nonNull(str(o, "uploader"), name), 0.0,
                                twitchThumb(str(o, "thumbnail")), true);
                    } catch (Exception offline) {
                        return null;
                    }
                });
        List<Result> results = new ArrayList<>();
        try {
            String json = runUpdating(List.of("--flat-playlist", "--no-warnings", "-J",
                    "--playlist-end", String.valueOf(count), home + "/videos"), 45);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray entries = root.has("entries") ? root.getAsJsonArray("entries") : new JsonArray();
            for (JsonElement e : entries) {
                JsonObject o = e.getAsJsonObject();
                String url = str(o, "url");
                if (url == null || !url.contains("twitch.tv/videos/")) continue; // live sits on the channel URL
                results.add(new Result(url, nonNull(str(o, "title"), "Twitch video"),
                        nonNull(str(o, "uploader"), name), num(o, "duration"),
                        twitchThumb(str(o, "thumbnail")), false));
            }
        } catch (IOException e) {
            // Uploads failing is only fatal when the live check also came back empty; otherwise
            // the live card is shown alone.
            if (live.join() == null) throw e; // neither live nor uploads — the error a search would show
        }
        // This blocks until the live resolve ends, up to its 40 s timeout.
        Result now = live.join();
        if (now != null) results.add(0, now); // the stream on top of the grid
        return results;
    }

    /** Twitch thumbnails come as {width}/{height} templates — fill in a card-size frame. */
    private static String twitchThumb(String url) {
        if (url == null) return null;
        // %{width} is replaced before {width}; the other order would turn "%{width}" into "%320".
        // Both forms end up as a 320x180 frame.
        return url.replace("%{width}", "320").replace("%{height}", "180")
                .replace("{width}", "320").replace("{height}", "180");
    }

    public static Path ensure() throws IOException {
        Path known = binary;
        if (known != null) return known;
        synchronized (DOWNLOAD_LOCK) {
            // Second check under the lock; volatile binary makes the unlocked fast path in ensure
            // see a fully chosen path.
            if (binary != null) return binary;
            String forced = System.getProperty("velo.ytdlp");
            // A forced path that doesn't run is ignored, and the normal search order continues.
            if (forced != null && works(forced)) {
                binary = Path.of(forced);
                return binary;
            }
            // A stored copy that runs is used (and refreshed in the background when old). Otherwise the
            // latest release is downloaded; only if that fails is a system yt-dlp on PATH used.
            if (Files.isExecutable(bundled()) && works(bundled().toString())) {
                binary = bundled();
                refreshIfOld();
            } else {
                try {
                    download();
                    if (!works(bundled().toString())) throw new IOException(
                            "The downloaded yt-dlp doesn't run on this PC");
                    binary = bundled();
                } catch (IOException noDownload) {
                    // PATH is only tried when the download or its test run failed. If that also
                    // fails, the download error is the one reported.
                    if (!works("yt-dlp")) throw noDownload;
                    binary = Path.of("yt-dlp");
                }
            }
            return binary;
        }
    }

    /**
     * Best-effort self-update of a stored binary older than three days, once per session. Fire-and-forget
     * on a virtual thread, so a slow or failed update can't stall the caller.
     */
    private static void refreshIfOld() {
        try {
            long age = System.currentTimeMillis() - Files.getLastModifiedTime(bundled()).toMillis();
            // 259_200_000 ms = 3 days.
            if (age < 259_200_000L || updatedThisSession) return;
        } catch (IOException e) {
            return;
        }
        // Set before the thread starts, so a second ensure or a failing runUpdating can't start
        // another update.
        updatedThisSession = true; // claimed before the thread runs — one attempt per session, no loop
        Thread.ofVirtual().name("velo-yt-dlp-update").start(() -> {
            try {
                Process p = new ProcessBuilder(bundled().toString(), "-U").redirectErrorStream(true).start();
                p.getInputStream().readAllBytes(); // drain so a chatty update can't fill the pipe and hang
                p.waitFor(120, TimeUnit.SECONDS);
                // Whether or not there was a new release, it was just checked — don't re-check for a while.
                Files.setLastModifiedTime(bundled(), FileTime.fromMillis(System.currentTimeMillis()));
            } catch (Exception ignored) {
                // best-effort: a failed self-update must never affect the current, working binary.
            }
        });
    }

    private static boolean works(String command) {
        try {
            Process process = new ProcessBuilder(command, "--version").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            // Short-circuit: exitValue is only read after waitFor reported an exit.
            return process.waitFor(20, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void download() throws IOException {
        String arch = System.getProperty("os.arch", "").toLowerCase(java.util.Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm");
        String file = windows() ? "yt-dlp.exe"
                : mac() ? "yt-dlp_macos"
                        : arm ? "yt-dlp_linux_aarch64" : "yt-dlp_linux";
        String url = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/" + file;
        Files.createDirectories(bundled().getParent());
        // The download goes to a ".part" sibling and is moved over the binary only after a 200. A
        // failed or partial fetch never replaces a working copy, and finally removes any leftover.
        Path part = bundled().resolveSibling(bundled().getFileName() + ".part");
        try {
            HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(20)).build();
            HttpResponse<Path> response = http.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(5)).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(part));
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            Files.move(part, bundled(), StandardCopyOption.REPLACE_EXISTING);
            // The returned flag is ignored; the works() check in ensure is what decides whether
            // the file is usable.
            bundled().toFile().setExecutable(true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Download interrupted");
        } finally {
            Files.deleteIfExists(part);
        }
    }

    private static String run(List<String> args, int timeoutSeconds) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(ensure().toString());
        command.addAll(args);
        Process process = new ProcessBuilder(command).start();
        // One-element arrays let the reader lambdas hand their bytes back.
        byte[][] err = new byte[1][];
        // stdout and stderr are drained on their own threads so neither pipe fills up and stalls
        // the process while it is waited on.
        Thread errors = Thread.ofVirtual().start(() -> {
            try {
                err[0] = process.getErrorStream().readAllBytes();
            } catch (IOException ignored) {
                err[0] = new byte[0];
            }
        });
        byte[][] output = new byte[1][];
        Thread reader = Thread.ofVirtual().start(() -> {
            try {
                output[0] = process.getInputStream().readAllBytes();
            } catch (IOException ignored) {
                output[0] = new byte[0];
            }
        });
        String out;
        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("YouTube took too long to answer");
            }
            // Once the process has exited, stdout is awaited fully; stderr only gets 2 s.
            reader.join();
            errors.join(2000);
            out = new String(output[0] == null ? new byte[0] : output[0], StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
        if (process.exitValue() != 0) {
            String text = err[0] == null ? "" : new String(err[0], StandardCharsets.UTF_8);
            // The last ERROR line wins, else the last stderr line, else a fixed text. "ERROR:
            // [youtube] x: Video unavailable" becomes "[youtube] x: Video unavailable".
            String last = text.lines().filter(l -> l.contains("ERROR")).reduce((a, b) -> b)
                    .orElse(text.lines().reduce((a, b) -> b).orElse("yt-dlp failed"));
            throw new IOException(last.replace("ERROR: ", "").trim());
        }
        return out;
    }

    /**
     * Runs once; if that failure smells like a stale scraper, self-updates yt-dlp ONCE per session
     * (bundled binary only — a system copy belongs to the user) and retries. Zero branches on the happy path.
     */
    private static String runUpdating(List<String> args, int timeoutSeconds) throws IOException {
        try {
            return run(args, timeoutSeconds);
        } catch (IOException first) {
            // String.valueOf turns a null message into "null" so the checks below can't throw.
            String m = String.valueOf(first.getMessage());
            // Failure families a yt-dlp update usually fixes: extraction errors, sign-in gates, HTTP 403s,
            // and the scraper's own parse failures.
            boolean fixable = m.contains("Unable to extract") || m.contains("Sign in to confirm")
                    || m.contains("HTTP Error 403") || m.contains("nsig")
                    || m.contains("player") || m.contains("Failed to parse")
                    || m.contains("JSON");
            // Only the bundled binary self-updates. A forced or PATH copy rethrows at once, and so
            // does any failure once an update has been tried.
            if (!fixable || updatedThisSession || !ensure().equals(bundled())) throw first;
            // This flag is shared with refreshIfOld, so a background refresh earlier in the
            // session also blocks this update.
            updatedThisSession = true; // one update per session — no loop if it doesn't help
            try {
                run(List.of("-U"), 60);
                BravoVan.LOGGER.info("YouTube: updated yt-dlp after '{}'", first.getMessage());
            } catch (IOException updateFailed) {
                throw first; // update failed too — report the ORIGINAL error, not the update's
            }
            // A single retry after the update; if it fails too, that error propagates.
            return run(args, timeoutSeconds);
        }
    }

    public static List<Result> search(String query, int count) throws IOException {
        String json = runUpdating(List.of("--flat-playlist", "--no-warnings", "-J",
                "ytsearch" + count + ":" + query), 45);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<Result> results = new ArrayList<>();
        JsonArray entries = root.has("entries") ? root.getAsJsonArray("entries") : new JsonArray();
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            String id = str(o, "id");
            // Entries whose id isn't 11 characters are dropped.
            if (id == null || id.length() != 11) continue;
            String channel = str(o, "channel");
            results.add(new Result(id, nonNull(str(o, "title"), "Untitled"),
                    channel != null ? channel : nonNull(str(o, "uploader"), ""), num(o, "duration")));
        }
        return results;
    }

    private record Cached(Stream stream, long at) {
    }

    // Resolved streams keyed by videoId@height, so a prefetched pick starts playback on a cache hit.
    private static final Map<String, Cached> RESOLVED = new ConcurrentHashMap<>();
    private static final java.util.Set<String> PREFETCHING = ConcurrentHashMap.newKeySet();

    public static void prefetch(String id, int maxHeight) {
        String key = id + "@" + maxHeight;
        Cached c = RESOLVED.get(key);
        // Skipped when a fresh entry exists or the same key is already being prefetched; add
        // returns false in that case.
        if ((c != null && System.currentTimeMillis() - c.at() < 240_000)
                || !PREFETCHING.add(key)) return;
        Thread.ofVirtual().name("velo-yt-prefetch").start(() -> {
            try {
                resolve(id, maxHeight);
            } catch (Exception ignored) {
                // a failed prefetch only costs the warm-up — the real click retries with full feedback
            } finally {
                // Always released, so a later prefetch for this key can try again.
                PREFETCHING.remove(key);
            }
        });
    }

    public static Stream resolve(String id, int maxHeight) throws IOException {
        String key = id + "@" + maxHeight;
        Cached c = RESOLVED.get(key);
        // 240_000 ms = 4 minutes of freshness. Two callers missing at once both resolve, and the
        // later put wins.
        if (c != null && System.currentTimeMillis() - c.at() < 240_000) return c.stream();
        Stream s = resolveNow(id, maxHeight);
        if (!s.live()) { // live streams are never cached
            RESOLVED.put(key, new Cached(s, System.currentTimeMillis()));
            // Pruning runs only above 60 entries and drops only stale ones, so the map can stay
            // above 60 while all are fresh.
            if (RESOLVED.size() > 60) {
                RESOLVED.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue().at() > 240_000);
            }
        }
        return s;
    }

    private static Stream resolveNow(String id, int maxHeight) throws IOException {
        // Best pick capped at the quality limit, H.264 preferred, AV1 avoided.
        String h = String.valueOf(maxHeight);
        // Twitch links are passed as full URLs.
        if (id.startsWith("https://")) return resolveTwitch(id, h);
        // With h = 720 this reads "bv*[height<=?720][vcodec^=avc1]+ba[ext=m4a]/...". "<=?" also
        // lets through formats whose height is unknown. The bare "b" at the end means something is
        // always picked.
        String format = "bv*[height<=?" + h + "][vcodec^=avc1]+ba[ext=m4a]/"
                + "bv*[height<=?" + h + "][vcodec!^=av01]+ba/b[height<=?" + h + "]/b";
        // Default client first; when the format isn't available, a second pass with the android client.
        String json;
        try {
            json = runUpdating(List.of("--no-playlist", "--no-warnings", "-J", "-f", format,
                    "https://www.youtube.com/watch?v=" + id), 60);
        } catch (IOException e) {
            String m = String.valueOf(e.getMessage());
            // Only format-availability errors get the android-client pass. That pass uses run, so
            // it never triggers another update.
            if (!m.contains("not available") && !m.contains("Requested format")) throw e;
            json = run(List.of("--no-playlist", "--no-warnings", "-J",
                    "--extractor-args", "youtube:player_client=android,default", "-f", format,
                    "https://www.youtube.com/watch?v=" + id), 60);
        }
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String video;
        String audio = null;
        int width;
        int height;
        double fps;
        String formatAgent = null; // the video format's own UA
        if (o.has("requested_formats") && o.get("requested_formats").isJsonArray()
                && o.getAsJsonArray("requested_formats").size() >= 2) {
            JsonArray parts = o.getAsJsonArray("requested_formats");
            JsonObject v = parts.get(0).getAsJsonObject();
            JsonObject a = parts.get(1).getAsJsonObject();
            // The order of the pair isn't relied on: when the first entry has no video codec, the
            // two are swapped.
            if ("none".equals(str(v, "vcodec"))) {
                JsonObject swap = v;
                v = a;
                a = swap;
            }
            video = str(v, "url");
            audio = str(a, "url");
            formatAgent = agent(v);
            width = (int) num(v, "width");
            height = (int) num(v, "height");
            fps = num(v, "fps");
        } else {
            video = str(o, "url");
            formatAgent = agent(o);
            width = (int) num(o, "width");
            height = (int) num(o, "height");
            fps = num(o, "fps");
        }
        if (video == null) throw new IOException("YouTube didn't give a playable stream for this video");

        // The User-Agent the URLs must be fetched with, taken from the format's own http_headers.
        String userAgent = formatAgent;

        String channel = str(o, "channel");
        return new Stream(id, nonNull(str(o, "title"), "YouTube"),
                channel != null ? channel : nonNull(str(o, "uploader"), ""), num(o, "duration"),
                width > 0 ? width : 1280, height > 0 ? height : 720, fps > 0 ? fps : 30,
                video, audio, userAgent, o.has("is_live") && !o.get("is_live").isJsonNull()
                        && o.get("is_live").getAsBoolean());
    }

    /** Twitch: one URL to play, no separate audio. Live streams take their title from the description. */
    private static Stream resolveTwitch(String link, String h) throws IOException {
        // Capped at the quality limit, AV1 avoided; falls back to best when no rendition fits the cap.
        String format = "best[height<=?" + h + "][vcodec!^=av01]/best[height<=?" + h + "]/best";
        JsonObject o = JsonParser.parseString(runUpdating(List.of(
                "--no-playlist", "--no-warnings", "-J", "-f", format, link),
                60)).getAsJsonObject();
        String video = str(o, "url");
        // A plain channel URL without a stream URL means the channel is offline; a video or clip
        // link gets the generic message.
        if (video == null) throw new IOException(link.contains("twitch.tv/")
                && !link.contains("/videos/") && !link.contains("clips.")
                ? "This channel isn't live right now" : "This link has no video that can be played");
        boolean live = o.has("is_live") && !o.get("is_live").isJsonNull() && o.get("is_live").getAsBoolean();
        String title = live ? nonNull(str(o, "description"), nonNull(str(o, "title"), "Live"))
                : nonNull(str(o, "title"), "Video");
        int width = (int) num(o, "width");
        int height = (int) num(o, "height");
        double fps = num(o, "fps");
        // Live streams report no duration.
        return new Stream(link, title, nonNull(str(o, "uploader"), ""), live ? 0 : num(o, "duration"),
                width > 0 ? width : 1280, height > 0 ? height : 720, fps > 0 ? fps : 30,
                video, null, agent(o), live);
    }

    /** A format's User-Agent from its http_headers, or null when absent. */
    private static String agent(JsonObject format) {
        return format.has("http_headers") && format.get("http_headers").isJsonObject()
                ? str(format.getAsJsonObject("http_headers"), "User-Agent") : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An object or array value throws here; only num swallows bad values.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Missing, null or non-numeric values read as 0, which callers treat as unknown.
     */
    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static String nonNull(String s, String fallback) {
        // Blank counts as missing.
        return s == null || s.isBlank() ? fallback : s;
    }

    /**
     * Static fields are initialised before any method runs, so declaring the lock last is fine.
     */
    private static final Object DOWNLOAD_LOCK = new Object();
}
