/*
 * While redstone mode is active, rebuilds every 4 ticks a list of floating labels for blocks
 * within 12 horizontally and 6 vertically of the player: wire power, comparator output, repeater
 * delay, piston and dropper hints, clocks, item-rate meters and dust warnings. tick drives it all:
 * it feeds ClockTracker, samples meters every tick and, in singleplayer, asks the server side for
 * comparator outputs. Those outputs land in a volatile map that later scans read. Each finished
 * list replaces labels whole, and the render methods project labels to the screen as backed text
 * tags.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.util.ClientCompat;

@Environment(EnvType.CLIENT)
public final class RmAnalysis {

    private RmAnalysis() {
    }

    /**
     * Half-width of the scanned box; with the fixed ±6 vertical range the box holds 25 × 13 × 25 =
     * 8125 blocks.
     */
    private static final int RADIUS = 12;
    /**
     * Only this many nearest labels are kept, after sorting by distance.
     */
    private static final int MAX_LABELS = 140;

    @Environment(EnvType.CLIENT)
    private record Label(double x, double y, double z, String text, int color, double distance) {
    }

    /**
     * Both are replaced by new collections rather than changed in place, and volatile makes each
     * new one visible to other threads reading it.
     */
    private static volatile List<Label> labels = List.of();
    private static volatile Map<Long, Integer> comparators = Map.of();
    /**
     * Counts active ticks only, since tick returns before incrementing while redstone mode is off.
     */
    private static int ticks;
    /**
     * Meters keyed by packed block position; each deque holds {time in ms, entity id, item count}
     * stamps in arrival order. METER_SEEN holds the ids present at the previous sample, so an item
     * resting in the block counts once. Both maps are guarded by the METERS lock.
     */
    private static final Map<Long, ArrayDeque<long[]>> METERS = new HashMap<>();
    private static final Map<Long, Set<Integer>> METER_SEEN = new HashMap<>();

    public static void addMeterAtLook() {
        int[] hit = RmWorld.lookedBlock(64.0);
        if (hit == null) {
            RmState.error("Look at the stream block to measure");
            return;
        }
        // The meter goes on the block next to the face that was hit. Adding one where a meter
        // already exists resets its history.
        int[] off = RmWorld.faceOffset(hit[3]);
        long key = Wiring.key(hit[0] + off[0], hit[1] + off[1], hit[2] + off[2]);
        synchronized (METERS) {
            METERS.put(key, new ArrayDeque<>());
            METER_SEEN.put(key, new HashSet<>());
        }
        RmState.info("Rate meter added - counts items passing through that block");
    }

    public static void clearMeters() {
        synchronized (METERS) {
            METERS.clear();
            METER_SEEN.clear();
        }
    }

    public static void tick() {
        if (!RedstoneMode.active()) return;
        ticks++;
        Object level = RmWorld.clientLevel();
        if (level == null) return;
        RmSettings.Data s = RmSettings.get();
        if (s.rateMeters) tickMeters(level);
        // Meters sample every tick. The code below runs on ticks divisible by 4, and the
        // comparator query needs ticks divisible by 4 and 10, so it runs on ticks 20, 40, 60 and
        // so on.
        if (ticks % 4 != 0) return;
        if (s.signalNumbers && ticks % 10 == 0 && RmWorld.singleplayer()) queryComparators();

        int[] player = RmWorld.playerBlock();
        if (player == null) return;
        List<Label> next = new ArrayList<>();
        for (int x = player[0] - RADIUS; x <= player[0] + RADIUS; x++) {
            for (int y = player[1] - 6; y <= player[1] + 6; y++) {
                for (int z = player[2] - RADIUS; z <= player[2] + RADIUS; z++) {
                    Object state = RmWorld.state(level, x, y, z);
                    if (RmWorld.isAir(state)) continue;
                    // The scan feeds the clock finder its toggle history.
                    if (ClockTracker.enabled) ClockTracker.observe(level, x, y, z, state);
                    String id = RmWorld.id(state);
                    // Straight-line distance from the player's block, used only for sorting.
                    double distance = Math.sqrt((x - player[0]) * (x - player[0])
                            + (y - player[1]) * (y - player[1]) + (z - player[2]) * (z - player[2]));
                    if (s.signalNumbers) {
                        if (id.equals("minecraft:redstone_wire")) {
                            String power = RmWorld.prop(state, "power");
                            if (power != null) {
                                int value = Integer.parseInt(power);
                                next.add(new Label(x + 0.5, y + 0.15, z + 0.5, power,
                                        value == 0 ? 0xFF7A7A80 : signalColor(value), distance));
                            }
                        } else if (id.equals("minecraft:comparator")) {
                            // Values come from the last server query. Without one the label shows
                            // ?, and a subtract-mode comparator gets a - prefix.
                            Integer out = comparators.get(Wiring.key(x, y, z));
                            String mode = "subtract".equals(RmWorld.prop(state, "mode")) ? "-" : "";
                            next.add(new Label(x + 0.5, y + 0.45, z + 0.5,
                                    mode + (out != null ? out : "?"),
                                    out != null && out > 0 ? signalColor(out) : 0xFF9A9AAE, distance));
                        } else if (id.equals("minecraft:repeater")) {
                            next.add(new Label(x + 0.5, y + 0.45, z + 0.5,
                                    RmWorld.prop(state, "delay") + "t", 0xFFFFB060, distance));
                        }
                    }
                    if (s.qcMarkers && (id.equals("minecraft:piston") || id.equals("minecraft:sticky_piston")
                            || id.equals("minecraft:dropper") || id.equals("minecraft:dispenser"))) {
                        // direct is the signal at the block itself, blocked the signal at the
                        // block above it.
                        boolean direct = RmWorld.hasNeighborSignal(level, x, y, z);
                        boolean blocked = RmWorld.hasNeighborSignal(level, x, y + 1, z);
                        boolean active = id.contains("piston")
                                ? "true".equals(RmWorld.prop(state, "extended"))
                                : "true".equals(RmWorld.prop(state, "triggered"));
                        // Powered only from above: QC, plus a BUD note for a retracted piston.
                        // Otherwise, a piston whose extended state disagrees with power at or
                        // above it is labelled BUD.
                        if (!direct && blocked) {
                            next.add(new Label(x + 0.5, y + 1.05, z + 0.5,
                                    !active && id.contains("piston") ? "QC (BUD)" : "QC", 0xFFFFA040, distance));
                        } else if (id.contains("piston") && active != (direct || blocked)) {
                            next.add(new Label(x + 0.5, y + 1.05, z + 0.5, "BUD", 0xFFFF6060, distance));
                        }
                    }
                }
            }
        }
        if (s.clockLabels) {
            for (ClockTracker.Clock clock : ClockTracker.clocks()) {
                // 20 ticks per second over the period, so a 4 gt clock shows 5.00 Hz; the max
                // guards against a zero period.
                double hz = 20.0 / Math.max(1, clock.periodTicks());
                next.add(new Label(clock.x(), clock.y(), clock.z(),
                        String.format(Locale.ROOT, "clock %d gt \u00b7 %.2f Hz",
                                clock.periodTicks(), hz), 0xFF7FD8FF, 0));
            }
        }
        if (s.rateMeters) {
            synchronized (METERS) {
                for (Map.Entry<Long, ArrayDeque<long[]>> entry : METERS.entrySet()) {
                    int[] pos = ClockTracker.decode(entry.getKey());
                    long now = System.currentTimeMillis();
                    long items = 0;
                    for (long[] stamp : entry.getValue()) {
                        // Only stamps from the last 5 seconds count, so 12 items in that window
                        // shows 2.4 items/s.
                        if (now - stamp[0] <= 5_000) items += stamp[2];
                    }
                    next.add(new Label(pos[0] + 0.5, pos[1] + 1.2, pos[2] + 0.5,
                            String.format(Locale.ROOT, "%.1f items/s", items / 5.0),
                            0xFF8FE3A8, 0));
                }
            }
        }
        // Dead-end dust warnings are shown as labels too.
        for (DustAnalyzer.Label dust : DustAnalyzer.labels()) {
            next.add(new Label(dust.x(), dust.y() + 0.4, dust.z(), "no signal past here", 0xFFFF6060, 0));
        }

        // Clock, meter and dust labels use distance 0, so they sort first and survive the
        // MAX_LABELS cut.
        next.sort((a, b) -> Double.compare(a.distance(), b.distance()));
        labels = next.size() > MAX_LABELS ? next.subList(0, MAX_LABELS) : next;
    }

    /**
     * Brightens with power: red 120 + 9p capped at 255, green 40 + 4p, blue 40, so power 1 gives
     * 0xFF812C28 and power 15 gives 0xFFFF6428.
     */
    private static int signalColor(int power) {
        int red = 120 + power * 9;
        int green = 40 + power * 4;
        return 0xFF000000 | Math.min(255, red) << 16 | green << 8 | 40;
    }

    /**
     * Captures the player's block now, then scans the same box on the level handed to the onServer
     * callback, leaving out negative values. The new map replaces comparators in one assignment.
     */
    private static void queryComparators() {
        int[] player = RmWorld.playerBlock();
        if (player == null) return;
        RmWorld.onServer(level -> {
            Map<Long, Integer> found = new HashMap<>();
            for (int x = player[0] - RADIUS; x <= player[0] + RADIUS; x++) {
                for (int y = player[1] - 6; y <= player[1] + 6; y++) {
                    for (int z = player[2] - RADIUS; z <= player[2] + RADIUS; z++) {
                        int value = RmWorld.comparatorOutput(level, x, y, z);
                        if (value >= 0) found.put(Wiring.key(x, y, z), value);
                    }
                }
            }
            comparators = found;
        });
    }

    /**
     * Reads item entities in the unit box of each meter's block and stamps each id missing from
     * the previous sample once, with its count. seen then becomes the current set, so an item that
     * leaves and comes back counts again. Stamps older than 5 seconds are dropped from the front,
     * which holds because stamps are appended in time order.
     */
    private static void tickMeters(Object level) {
        long now = System.currentTimeMillis();
        synchronized (METERS) {
            for (Map.Entry<Long, ArrayDeque<long[]>> entry : METERS.entrySet()) {
                int[] pos = ClockTracker.decode(entry.getKey());
                Set<Integer> seen = METER_SEEN.get(entry.getKey());
                Set<Integer> current = new HashSet<>();
                for (int[] item : RmWorld.itemEntities(level, pos[0], pos[1], pos[2],
                        pos[0] + 1, pos[1] + 1, pos[2] + 1)) {
                    current.add(item[0]);
                    if (!seen.contains(item[0])) entry.getValue().addLast(new long[]{now, item[0], item[1]});
                }
                seen.clear();
                seen.addAll(current);
                while (!entry.getValue().isEmpty() && now - entry.getValue().peekFirst()[0] > 5_000) {
                    entry.getValue().pollFirst();
                }
            }
        }
    }

    public static void renderOutside(class_332 graphics, int screenW, int screenH) {
        // Draws only dust warnings, and only while DustAnalyzer is visible with at least one
        // label, sharing the overlay's drawing.
        if (!DustAnalyzer.visible() || DustAnalyzer.labels().isEmpty()) return;
        List<Label> warnings = new ArrayList<>();
        for (DustAnalyzer.Label dust : DustAnalyzer.labels()) {
            warnings.add(new Label(dust.x(), dust.y() + 0.4, dust.z(), "no signal past here", 0xFFFF6060, 0));
        }
        draw(graphics, screenW, screenH, warnings);
    }

    static void renderLabels(class_332 graphics, int screenW, int screenH) {
        if (RedstoneMode.overlayHidden()) return;
        draw(graphics, screenW, screenH, labels);
    }

    private static void draw(class_332 graphics, int screenW, int screenH, List<Label> source) {
        class_327 font = class_310.method_1551().field_1772;
        for (Label label : source) {
            float[] cam = ClientCompat.cameraView(label.x(), label.y(), label.z());
            float[] screen = ClientCompat.project(cam, screenW, screenH);
            if (screen == null) continue;
            // Labels whose point projects more than 40 pixels past the sides or 20 past the top or
            // bottom are skipped, as are those for which project returns null.
            if (screen[0] < -40 || screen[0] > screenW + 40
                    || screen[1] < -20 || screen[1] > screenH + 20) continue;
            int width = font.method_1727(label.text());
            // Centres the text on the projected point; the backing box extends 3 pixels on each
            // side and is 11 tall.
            int x = Math.round(screen[0]) - width / 2;
            int y = Math.round(screen[1]) - 4;
            VeloDraw.fillRounded(graphics, x - 3, y - 2, width + 6, 11, 3, 0xA0101016);
            graphics.method_25303(font, label.text(), x, y, label.color());
        }
    }
}
