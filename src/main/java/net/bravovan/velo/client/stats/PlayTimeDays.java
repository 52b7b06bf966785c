package net.bravovan.velo.client.stats;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.config.VeloPaths;

/**
 * Tracks real play time per day, in seconds. Accumulated by a client tick,
 * throttled to one persisted write per ~minute, bucketed by local date, and
 * pruned to the last 60 days.
 */
@Environment(EnvType.CLIENT)
public final class PlayTimeDays {

    private static final Gson GSON = new Gson();
    private static Map<String, Integer> seconds; // "yyyy-MM-dd" -> seconds
    private static int ticks;
    private static int unsaved;

    private PlayTimeDays() {
    }

    public static void register() {
        // Only count play time inside a live world session (a player exists)
        // and not in screenshot-tour mode.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || System.getProperty("velo.screenshotTour") != null) {
                return;
            }
            // Twenty end-of-tick callbacks make one counted second, so a day's value is in whole
            // seconds and a partial second is dropped when the session ends.
            if (++ticks < 20) {
                return;
            }
            ticks = 0;
            // Today's ISO date key sorts by string, which the prune in save() and the TreeMap
            // ordering both depend on.
            load().merge(LocalDate.now().toString(), 1, Integer::sum);
            // Sixty counted seconds between writes give about one disk write per minute of play;
            // up to that much can be lost if the client stops.
            if (++unsaved >= 60) {
                save();
            }
        });
    }

    private static Path file() {
        return VeloPaths.config().resolve("playtime-days.json");
    }

    private static synchronized Map<String, Integer> load() {
        // Loaded lazily on first use; a missing, unreadable or malformed file leaves an empty map,
        // and the next save then overwrites the file.
        if (seconds == null) {
            seconds = new TreeMap<>();
            try {
                if (Files.exists(file())) {
                    Map<String, Integer> read = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), new TypeToken<TreeMap<String, Integer>>() {
                    }.getType());
                    if (read != null) {
                        seconds.putAll(read);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return seconds;
    }

    private static synchronized void save() {
        // Reset before writing, so a failed write is not retried until another sixty seconds have
        // accumulated.
        unsaved = 0;
        // Prune anything older than 60 days.
        String cutoff = LocalDate.now().minusDays(60).toString();
        // Dates compare correctly as strings because the format is zero-padded yyyy-MM-dd; the
        // cutoff day itself is kept.
        load().keySet().removeIf(day -> day.compareTo(cutoff) < 0);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(seconds), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * Real seconds played per day for the last {@code days} days, oldest first
     * (today is last). Missing days are 0.
     */
    public static synchronized List<Integer> lastDays(int days) {
        List<Integer> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // For days = 3 this yields today-2, today-1, today; zero or a negative count gives an
        // empty list.
        for (int i = days - 1; i >= 0; i--) {
            out.add(load().getOrDefault(today.minusDays(i).toString(), 0));
        }
        return out;
    }

    public static synchronized boolean hasData() {
        return !load().isEmpty();
    }
}
