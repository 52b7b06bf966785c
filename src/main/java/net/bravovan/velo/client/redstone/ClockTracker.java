/*
 * Detects redstone clocks from the on/off changes of individual components. observe() is fed block
 * state changes, keeps only redstone component ids, and records each position's transitions under
 * a lock in a shared map, storing the last six rising-edge times. tick() throttles itself to every
 * fifth call, drops stale tracks, and accepts a track when its last two rise intervals differ by
 * at most one tick and it rose recently. It then groups nearby cells with the same period into
 * Clock labels, which are published as a fresh list through clocks().
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Finds clocks: a cell that flips between on and off with a steady period is a
 * clock. Detection works from toggle history.
 */
@Environment(EnvType.CLIENT)
public final class ClockTracker {

    /**
     * Refreshed on every tick() call from Redstone Mode and the clockLabels setting; observe()
     * itself does not check it.
     */
    public static volatile boolean enabled;

    /** A confirmed clock: world position and measured period in ticks. */
    @Environment(EnvType.CLIENT)
    public record Clock(double x, double y, double z, int periodTicks, int parts) {}

    /**
     * Transition history for one position.
     */
    @Environment(EnvType.CLIENT)
    private static final class Track {
        /**
         * Starts false, so a first observation in the off state is ignored and a first observation
         * in the on state counts as a rise.
         */
        boolean on;
        /** Game times of the most recent rising edges. */
        final long[] rises = new long[6];
        /**
         * Number of valid entries at the end of rises, capped at the array length.
         */
        int count;
        long lastChange;
    }

    /**
     * Keyed by Wiring.key; observe() and tick() both guard it with synchronized.
     */
    private static final Map<Long, Track> TRACKS = new HashMap<>();
    /**
     * Each analysis replaces the whole list instead of editing it, so a reader keeps a stable
     * snapshot.
     */
    private static volatile List<Clock> clocks = List.of();
    private static int ticks;

    private ClockTracker() {
    }

    public static List<Clock> clocks() {
        return clocks;
    }

    /** Components worth tracking toggles on. */
    private static boolean isComponent(String id) {
        return id.endsWith("repeater") || id.endsWith("comparator") || id.endsWith("observer")
            || id.contains("redstone_torch") || id.contains("redstone_wall_torch")
            || id.endsWith("redstone_wire") || id.endsWith("redstone_lamp") || id.endsWith("piston");
    }

    /**
     * Properties are checked in a fixed priority order: powered, then lit, then extended, and
     * finally a power level other than "0", so wire with power "7" counts as on. A state with none
     * of these counts as off.
     */
    private static boolean isOn(Object state) {
        String powered = RmWorld.prop(state, "powered");
        if (powered != null) {
            return powered.equals("true");
        }
        String lit = RmWorld.prop(state, "lit");
        if (lit != null) {
            return lit.equals("true");
        }
        String extended = RmWorld.prop(state, "extended");
        if (extended != null) {
            return extended.equals("true");
        }
        String power = RmWorld.prop(state, "power");
        return power != null && !power.equals("0");
    }

    /** Records a block state change at the given position. */
    public static void observe(Object level, int x, int y, int z, Object newState) {
        String id = RmWorld.id(newState);
        if (!isComponent(id)) {
            return;
        }
        boolean on = isOn(newState);
        long time = RmWorld.gameTime(level);
        synchronized (TRACKS) {
            Track track = TRACKS.computeIfAbsent(Wiring.key(x, y, z), k -> new Track());
            // Only real transitions are stored; repeating the current state does not refresh
            // lastChange.
            if (track.on == on) {
                return;
            }
            track.on = on;
            track.lastChange = time;
            if (on) {
                // Shifts older rises left so the newest is always at the end and the oldest is
                // dropped.
                System.arraycopy(track.rises, 1, track.rises, 0, track.rises.length - 1);
                track.rises[track.rises.length - 1] = time;
                track.count = Math.min(track.rises.length, track.count + 1);
            }
            // Past 4000 tracked positions the whole map is emptied and all history is lost.
            if (TRACKS.size() > 4000) {
                TRACKS.clear();
            }
        }
    }

    public static void tick() {
        enabled = RedstoneMode.active() && RmSettings.get().clockLabels;
        if (!enabled) {
            if (!clocks.isEmpty()) {
                clocks = List.of();
            }
            return;
        }
        // Only every fifth call does the analysis, but enabled is updated on every call.
        if (++ticks % 5 != 0) {
            return;
        }
        Object level = RmWorld.clientLevel();
        if (level == null) {
            return;
        }
        long now = RmWorld.gameTime(level);
        Map<Long, Integer> periodic = new HashMap<>();
        synchronized (TRACKS) {
            // Positions that have not changed for more than 400 ticks are forgotten.
            TRACKS.entrySet().removeIf(e -> now - e.getValue().lastChange > 400);
            for (Map.Entry<Long, Track> e : TRACKS.entrySet()) {
                Track t = e.getValue();
                // Three rises are needed for two intervals; because the newest rises sit at the
                // end, the last three slots are valid once count reaches 3.
                if (t.count < 3) {
                    continue;
                }
                long[] r = t.rises;
                int n = r.length;
                long p1 = r[n - 1] - r[n - 2];
                long p2 = r[n - 2] - r[n - 3];
                // Rises at 100, 120 and 141 give p1 = 21 and p2 = 20, which is accepted with
                // period 21; a gap of 2 or more ticks is rejected.
                if (p1 <= 0 || Math.abs(p1 - p2) > 1) {
                    continue; // jittery -> not a clock
                }
                // With p1 = 20, a track whose last rise is more than 80 ticks old is treated as
                // stopped.
                if (now - r[n - 1] > p1 * 3 + 20) {
                    continue; // stopped -> not running
                }
                periodic.put(e.getKey(), (int) Math.max(p1, p2));
            }
        }
        // group nearby cells with the same period into one label per clock
        List<Clock> found = new ArrayList<>();
        List<Long> keys = new ArrayList<>(periodic.keySet());
        boolean[] used = new boolean[keys.size()];
        // Grouping is greedy and yields at most 40 clocks. Each seed absorbs unused cells within 4
        // blocks of the seed itself on every axis whose period is within 1 of its own; the label
        // sits at the group's average position, raised 1.3 blocks.
        for (int i = 0; i < keys.size() && found.size() < 40; i++) {
            if (used[i]) {
                continue;
            }
            int period = periodic.get(keys.get(i));
            int[] a = decode(keys.get(i));
            double sx = a[0];
            double sy = a[1];
            double sz = a[2];
            int parts = 1;
            used[i] = true;
            for (int j = i + 1; j < keys.size(); j++) {
                if (used[j] || Math.abs(periodic.get(keys.get(j)) - period) > 1) {
                    continue;
                }
                int[] b = decode(keys.get(j));
                if (Math.abs(a[0] - b[0]) <= 4 && Math.abs(a[1] - b[1]) <= 4 && Math.abs(a[2] - b[2]) <= 4) {
                    used[j] = true;
                    sx += b[0];
                    sy += b[1];
                    sz += b[2];
                    parts++;
                }
            }
            found.add(new Clock(sx / parts + 0.5, sy / parts + 1.3, sz / parts + 0.5, period, parts));
        }
        clocks = found;
    }

    static int[] decode(long k) {
        // Unpacks X from the top 26 bits and Z from the low 26 bits, each offset by 30,000,000,
        // and Y from the 12 bits between them, offset by 2048.
        return new int[] {(int) ((k >>> 38) - 30_000_000), (int) (((k >>> 26) & 0xFFF) - 2048), (int) ((k & 0x3FFFFFF) - 30_000_000)};
    }
}
