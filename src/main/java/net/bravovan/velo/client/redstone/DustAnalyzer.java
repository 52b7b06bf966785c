/*
 * Warns about redstone dust chains that run too far from a power source. While the warnings are
 * visible, each tick() scans one of 12 X-slices of a box around the player position captured at
 * the start of a pass, adding redstone wire positions to SCAN. After the last slice, analyze()
 * runs a breadth-first search from every wire cell next to a source block. It publishes the cells
 * at distance 15 or more, plus up to 20 text labels at exactly 15, as replacement lists that
 * renderers read through flagged() and labels().
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Finds redstone dust that is 15 or more steps away from the nearest source
 * and marks the exact cells.
 */
@Environment(EnvType.CLIENT)
public final class DustAnalyzer {

    /** Radius in blocks around the player that gets analysed. */
    private static final int RADIUS = 20;
    /**
     * Half-height of the scanned box, so 17 layers are checked.
     */
    private static final int HEIGHT = 8;

    /** Slices per full scan - the work is spread over several ticks. */
    private static final int SLICES = 12;

    /**
     * A text label anchored at a world position.
     */
    @Environment(EnvType.CLIENT)
    public record Label(double x, double y, double z, String text) {}

    /**
     * Flagged cell positions, capped at 600 per analysis.
     */
    private static volatile List<int[]> flagged = List.of();
    private static volatile List<Label> labels = List.of();

    /**
     * Collects wire positions across the slices of one pass and is copied before analysis.
     */
    private static final Set<Long> SCAN = new HashSet<>();
    private static int slice;
    /**
     * Fixed for a whole pass so that the slices line up even if the player moves.
     */
    private static int[] center;
    private static int ticks;
    /**
     * isWire() looks the id up again only when the block differs from the previous call, and
     * neighbouring cells often share a block.
     */
    private static Object lastBlock; // one-block cache for the state predicate
    private static boolean lastWasWire;

    private DustAnalyzer() {
    }

    public static List<int[]> flagged() {
        return flagged;
    }

    public static List<Label> labels() {
        return labels;
    }

    public static boolean visible() {
        String mode = RmSettings.get().dustWarnings;
        return "Always".equals(mode) || ("Redstone Mode".equals(mode) && RedstoneMode.active());
    }

    public static void tick() {
        if (!visible()) {
            // Clears the published lists once when the warnings become hidden.
            if (!flagged.isEmpty()) {
                flagged = List.of();
                labels = List.of();
            }
            return;
        }
        Object level = RmWorld.clientLevel();
        int[] player = RmWorld.playerBlock();
        // Returns without advancing the slice, so the pass pauses instead of restarting.
        if (level == null || player == null) {
            return;
        }
        if (slice == 0) {
            center = player;
            SCAN.clear();
        }
        // The width is 41 / 12 + 1 = 4. Slice 10 covers only center + 20 because x1 is clamped,
        // and slice 11 starts at center + 24, so its loop runs zero times.
        int width = (RADIUS * 2 + 1) / SLICES + 1;
        int x0 = center[0] - RADIUS + slice * width;
        int x1 = Math.min(center[0] + RADIUS, x0 + width - 1);
        for (int x = x0; x <= x1; x++) {
            for (int z = center[2] - RADIUS; z <= center[2] + RADIUS; z++) {
                for (int y = center[1] - HEIGHT; y <= center[1] + HEIGHT; y++) {
                    if (isWire(RmWorld.state(level, x, y, z))) {
                        SCAN.add(Wiring.key(x, y, z));
                    }
                }
            }
        }
        if (++slice < SLICES) {
            return;
        }
        slice = 0;
        // A copy is passed so the analysis does not depend on SCAN.
        analyze(level, new HashSet<>(SCAN));
    }

    private static boolean isWire(Object state) {
        Object block = RmWorld.blockOf(state);
        if (block != lastBlock) {
            lastBlock = block;
            lastWasWire = RmWorld.id(state).equals("minecraft:redstone_wire");
        }
        return lastWasWire;
    }

    private static boolean isSource(String id) {
        return id.contains("redstone_torch") || id.contains("redstone_wall_torch")
            || id.endsWith("repeater") || id.endsWith("comparator") || id.endsWith("observer")
            || id.endsWith("redstone_block") || id.endsWith("lever") || id.endsWith("_button")
            || id.endsWith("daylight_detector") || id.endsWith("target")
            || id.contains("pressure_plate") || id.endsWith("tripwire_hook")
            || id.endsWith("sculk_sensor") || id.endsWith("lectern") || id.endsWith("trapped_chest")
            || id.endsWith("detector_rail");
    }

    /**
     * Only horizontal directions are used because dust steps sideways, climbing or dropping at
     * most one block per step.
     */
    private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Connection is judged only by whether a neighbouring position is in the dust set; the blocks
     * in between are not checked.
     */
    private static List<Long> neighbours(Set<Long> dust, int[] p) {
        List<Long> out = new ArrayList<>(4);
        for (int[] s : SIDES) {
            // dust climbs one block up/down between cells
            for (int dy = -1; dy <= 1; dy++) {
                long k = Wiring.key(p[0] + s[0], p[1] + dy, p[2] + s[2]);
                if (dust.contains(k)) {
                    out.add(k);
                }
            }
        }
        return out;
    }

    private static void analyze(Object level, Set<Long> dust) {
        // BFS from every dust cell that touches a source
        Map<Long, Integer> distance = new HashMap<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        // Any dust cell that has a source id in one of its six neighbours becomes a seed at
        // distance 0, whatever that source's power or facing.
        for (long k : dust) {
            int[] p = ClockTracker.decode(k);
            boolean fed = false;
            for (int[] d : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}}) {
                if (isSource(RmWorld.id(RmWorld.state(level, p[0] + d[0], p[1] + d[1], p[2] + d[2])))) {
                    fed = true;
                    break;
                }
            }
            if (fed) {
                distance.put(k, 0);
                queue.add(k);
            }
        }
        // Breadth-first order gives each cell its step count from the nearest seed; dust with no
        // path to a seed gets no distance and is never flagged.
        while (!queue.isEmpty()) {
            long k = queue.poll();
            int dist = distance.get(k);
            for (long n : neighbours(dust, ClockTracker.decode(k))) {
                if (!distance.containsKey(n)) {
                    distance.put(n, dist + 1);
                    queue.add(n);
                }
            }
        }
        // cells at distance 15 or more are the problem paths
        List<int[]> marks = new ArrayList<>();
        List<Label> found = new ArrayList<>();
        Set<Long> labelled = new HashSet<>();
        for (Map.Entry<Long, Integer> e : distance.entrySet()) {
            // A seed counts as the first dust cell, so distance 15 is the 16th cell, which matches
            // the label text.
            if (e.getValue() < 15) {
                continue;
            }
            int[] p = ClockTracker.decode(e.getKey());
            marks.add(p);
            // Labels go only on cells at exactly 15, with at most 20 per analysis.
            if (e.getValue() == 15 && labelled.add(e.getKey()) && found.size() < 20) {
                found.add(new Label(p[0] + 0.5, p[1] + 0.6, p[2] + 0.5, "16th dust - no signal past here, add a repeater"));
            }
        }
        // The cap keeps the first 600 in HashMap iteration order, not the nearest or farthest
        // cells.
        flagged = marks.size() > 600 ? marks.subList(0, 600) : marks;
        labels = found;
    }
}
