/*
 * Looks up time-synced lyrics for a track and keeps every outcome in a per-track JSON file on
 * disk. fetch cleans the title and artist, returns the cached result when one is readable and not
 * an expired miss, and otherwise queries LRCLIB. It tries the exact get endpoint first, then falls
 * back to search, keeping the synced result whose duration is closest to the track. parseLrc turns
 * the chosen text into sorted Line entries, and toCache and parseCached are the write and read
 * halves of one JSON format.
 */
package net.bravovan.velo.client.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.VeloPaths;

/** Fetches time-synced lyrics from LRCLIB and caches them on disk. Blocking - call it from
 *  a worker thread. */
@Environment(EnvType.CLIENT)
final class LyricsFetcher {
    @Environment(EnvType.CLIENT) record Line(long startMs, String text) {
    }

    @Environment(EnvType.CLIENT) record Lyrics(List<Line> lines, boolean found, boolean plainOnly) {
        static final Lyrics NONE = new Lyrics(List.of(), false, false);
    }

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    /**
     * Matches one timestamp tag such as [1:02], [01:02.34] or [01:02:345]; group 3 is the optional
     * fraction of one to three digits.
     */
    private static final Pattern TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /**
     * Sent as the User-Agent header on every request made by get.
     */
    private static final String AGENT = "Velo Client Lyrics (https://mod-site.example)";

    private LyricsFetcher() {
    }

    /** Returns null when the lookup failed. */
    static Lyrics fetch(String title, String artist, String album, long lengthMs) {
        String cleanTitle = clean(title);
        // Keeps only the first credited artist, so "A feat. B" or "A & B" becomes "A".
        String cleanArtist = artist == null ? "" : artist.split(",|&| feat\\.| ft\\.")[0].trim();
        Path cache = cacheFile(cleanTitle, cleanArtist);
        try {
            // A parse error or an expired miss throws here and is swallowed, so the code falls
            // through to a network lookup.
            if (Files.isRegularFile(cache)) return parseCached(Files.readString(cache, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        Lyrics result = Lyrics.NONE;
        try {
            JsonObject best = null;
            if (!cleanArtist.isEmpty()) {
                String url = "https://lrclib.net/api/get?track_name=" + enc(cleanTitle)
                    + "&artist_name=" + enc(cleanArtist)
                    + (album == null || album.isBlank() ? "" : "&album_name=" + enc(album))
                    + (lengthMs > 0 ? "&duration=" + Math.round(lengthMs / 1000d) : "");
                HttpResponse<String> r = get(url);
                if (r.statusCode() == 200) best = JsonParser.parseString(r.body()).getAsJsonObject();
            }
            // Search runs when there is no artist, the exact lookup failed, or the match had no
            // synced lyrics.
            if (best == null || !has(best, "syncedLyrics")) {
                HttpResponse<String> r = get("https://lrclib.net/api/search?track_name=" + enc(cleanTitle)
                    + (cleanArtist.isEmpty() ? "" : "&artist_name=" + enc(cleanArtist)));
                if (r.statusCode() == 200) {
                    JsonArray all = JsonParser.parseString(r.body()).getAsJsonArray();
                    double bestDiff = Double.MAX_VALUE;
                    for (JsonElement e : all) {
                        JsonObject o = e.getAsJsonObject();
                        if (!has(o, "syncedLyrics")) continue;
                        // With no known length or no duration, d is 0, so the first synced
                        // candidate wins and later ones cannot beat it.
                        double d = lengthMs > 0 && o.has("duration") && !o.get("duration").isJsonNull()
                            ? Math.abs(o.get("duration").getAsDouble() - lengthMs / 1000d)
                            : 0;
                        // Candidates more than 8 s off are ignored; for a 200 s track, results at
                        // 205 s and 199 s resolve to 199 s.
                        if (d < bestDiff && d < 8) {
                            bestDiff = d;
                            best = o;
                        }
                    }
                }
            }
            if (best != null && has(best, "syncedLyrics")) {
                List<Line> lines = parseLrc(best.get("syncedLyrics").getAsString());
                // Synced text that yields no timed lines counts as not found.
                result = lines.isEmpty() ? Lyrics.NONE : new Lyrics(lines, true, false);
            } else if (best != null && has(best, "plainLyrics")) {
                result = new Lyrics(List.of(), false, true);
            }
            Files.createDirectories(cache.getParent());
            // Misses are cached too, so the next call skips the network until they expire.
            Files.writeString(cache, toCache(result), StandardCharsets.UTF_8);
            return result;
        } catch (Exception e) {
            BravoVan.LOGGER.debug("Lyrics lookup failed for {} - {}", title, artist, e);
            // Null means the lookup failed and nothing was cached, which differs from NONE.
            return null;
        }
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", AGENT)
                .GET()
                .build(),
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static boolean has(JsonObject o, String key) {
        // A key counts only when it is present, not JSON null and not blank.
        return o.has(key) && !o.get(key).isJsonNull() && !o.get(key).getAsString().isBlank();
    }

    /** Standard LRC parsing, including repeated tags ([00:01.00][00:05.00]line) and
     *  word-timed lines - inline <mm:ss.xx> markers are stripped from the visible text. */
    static List<Line> parseLrc(String lrc) {
        List<Line> lines = new ArrayList<>();
        for (String raw : lrc.split("\\r?\\n")) {
            Matcher m = TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Only tags that follow each other from the start of the line count;
            // "[00:01.00][00:05.00]Hi" gives 1000 and 5000 ms, both with the text "Hi".
            while (m.find() && m.start() == end) {
                long min = Long.parseLong(m.group(1));
                long sec = Long.parseLong(m.group(2));
                String frac = m.group(3) == null ? "0" : m.group(3);
                // Scales the fraction to milliseconds: "5", "50" and "500" all mean 500 ms, so
                // [01:02.34] gives 62340.
                long ms = frac.length() == 1 ? Long.parseLong(frac) * 100
                    : frac.length() == 2 ? Long.parseLong(frac) * 10
                    : Long.parseLong(frac);
                times.add(min * 60000 + sec * 1000 + ms);
                end = m.end();
            }
            // Lines without a leading numeric tag, such as metadata or blank lines, are dropped.
            if (times.isEmpty()) continue;
            String text = raw.substring(end).replaceAll("<\\d+:\\d+(?:\\.\\d+)?>", "").trim();
            for (long t : times) lines.add(new Line(t, text));
        }
        // Repeated tags add entries out of order, so the list is sorted by start time; the sort is
        // stable for equal times.
        lines.sort((a, b) -> Long.compare(a.startMs(), b.startMs()));
        return lines;
    }

    /** Strips release noise such as "- Remastered 2011" or "(Deluxe Edition)" from a title. */
    static String clean(String title) {
        if (title == null) return "";
        // Removes bracketed groups that contain a release keyword, so "Song (Deluxe Edition)"
        // becomes "Song".
        String t = title.replaceAll("(?i)\\s*[(\\[][^)\\]]*(remaster|version|edit|live|mono|stereo|deluxe|bonus)[^)\\]]*[)\\]]", "");
        // Removes a " - ..." suffix that contains a keyword, so "Song - Remastered 2011" becomes
        // "Song".
        t = t.replaceAll("(?i)\\s+-\\s+.*(remaster|version|edit|live|mix).*$", "");
        return t.trim();
    }

    private static Path cacheFile(String title, String artist) {
        String key = (artist + " - " + title).toLowerCase(Locale.ROOT);
        String name = key.replaceAll("[^a-z0-9]+", "_");
        if (name.length() > 80) name = name.substring(0, 80);
        // The hex hash of the full key keeps names apart when truncation or collapsing to
        // underscores would make them equal.
        return VeloPaths.root().resolve("lyrics-cache").resolve(name + "_" + Integer.toHexString(key.hashCode()) + ".json");
    }

    private static String toCache(Lyrics lyrics) {
        JsonObject o = new JsonObject();
        o.addProperty("found", lyrics.found());
        o.addProperty("plainOnly", lyrics.plainOnly());
        // Write time in epoch milliseconds, which parseCached uses to expire misses.
        o.addProperty("at", System.currentTimeMillis());
        JsonArray lines = new JsonArray();
        for (Line line : lyrics.lines()) {
            JsonArray entry = new JsonArray();
            // Each line is stored as a [startMs, text] pair, the shape parseCached reads back.
            entry.add(line.startMs());
            entry.add(line.text());
            lines.add(entry);
        }
        o.add("lines", lines);
        return o.toString();
    }

    private static Lyrics parseCached(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // "Nothing found" entries expire after a week.
        boolean found = o.get("found").getAsBoolean();
        // 604800000 ms is seven days; misses with no timestamp never expire.
        if (!found && o.has("at") && System.currentTimeMillis() - o.get("at").getAsLong() > 604_800_000L)
            throw new IllegalStateException("stale");
        List<Line> lines = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonArray a = e.getAsJsonArray();
            lines.add(new Line(a.get(0).getAsLong(), a.get(1).getAsString()));
        }
        // A missing plainOnly field reads as false.
        return new Lyrics(lines, found, o.has("plainOnly") && o.get("plainOnly").getAsBoolean());
    }

    private static String enc(String s) {
        // Form encoding, so spaces become "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
