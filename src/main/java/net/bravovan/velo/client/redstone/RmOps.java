package net.bravovan.velo.client.redstone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;

/**
 * The world actions: copy, cut, erase, paste, move, stack, replace, undo / redo. Every world
 * change records where it was so ctrl+Z restores it.
 */
public final class RmOps {
    private RmOps() {}

    // Block ids that count as redstone components; buttons and pressure plates are matched
    // by suffix in isRedstone.
    private static final Set<String> REDSTONE = Set.of(
            "minecraft:observer", "minecraft:repeater", "minecraft:comparator",
            "minecraft:piston", "minecraft:sticky_piston", "minecraft:redstone_torch",
            "minecraft:redstone_wall_torch", "minecraft:redstone_wire", "minecraft:redstone_lamp",
            "minecraft:dropper", "minecraft:dispenser", "minecraft:hopper",
            "minecraft:powered_rail", "minecraft:activator_rail", "minecraft:detector_rail",
            "minecraft:note_block", "minecraft:target", "minecraft:daylight_detector",
            "minecraft:sculk_sensor", "minecraft:calibrated_sculk_sensor", "minecraft:crafter",
            "minecraft:lever", "minecraft:tnt", "minecraft:redstone_block",
            "minecraft:trapped_chest", "minecraft:lectern");

    static boolean isRedstone(String id) {
        // Buttons and pressure plates come in many wood and stone variants, so they match by
        // suffix rather than being listed one by one; "pressure_plate" has no leading underscore,
        // so weighted plates match too.
        return REDSTONE.contains(id) || id.endsWith("_button") || id.endsWith("pressure_plate");
    }

    // ---- clipboard ----

    /** What ctrl+V pastes. */
    private static volatile Clip clipboard;

    public static Clip clipboard() {
        return clipboard;
    }

    public static void setClipboard(Clip clip) {
        clipboard = clip;
    }

    // ---- undo history ----
    //
    // Every change records what was there before and what it placed. Undo replays the
    // before-sources in reverse, redo replays the after-sources in order.

    /** What to put back where: the contents before and after one job at one position. */
    private record Part(int x, int y, int z, RmJobs.Source before, RmJobs.Source after, boolean skipAir) {}

    /** One user action's worth of parts. A Stack's jobs undo as a single step. */
    private static final class Undo {
        final List<Part> parts = new ArrayList<>();
        final int group;
        long blocks;

        Undo(int group) {
            this.group = group;
        }
    }

    /**
     * A block cap as well as a count cap: a few huge edits could otherwise keep tens of millions
     * of saved states alive while staying under 40 entries.
     */
    private static final long MAX_UNDO_BLOCKS = 20_000_000L;
    private static final int MAX_UNDO = 40;
    /**
     * UNDO and REDO are touched from job completion and from key handlers, so every access goes
     * through synchronized (RmOps.class).
     */
    private static final Deque<Undo> UNDO = new ArrayDeque<>();
    private static final Deque<Undo> REDO = new ArrayDeque<>();

    // ---- server-thread plumbing ----

    private static void client(Runnable task) {
        class_310.method_1551().execute(task);
    }

    private static boolean canEdit() {
        if (!RedstoneMode.canEdit()) {
            RmState.error(RmWorld.singleplayer()
                    ? "Editing the world needs creative mode"
                    : "Editing the world needs singleplayer creative");
            return false;
        }
        return true;
    }

    // ---- capture ----

    /** Reads a cube of blocks on the server thread, without entities. */
    static Clip capture(Object level, int x0, int y0, int z0, int sx, int sy, int sz) {
        return capture(level, x0, y0, z0, sx, sy, sz, false);
    }

    /** Reads a cube of blocks on the server thread. `withEntities` also carries every entity in
        the cube as data. */
    static Clip capture(Object level, int x0, int y0, int z0, int sx, int sy, int sz,
            boolean withEntities) {
        Clip clip = new Clip(sx, sy, sz);
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    // Block entities are saved only for non-air cells; air never carries one, so
                    // this skips a lookup per empty cell.
                    int i = clip.index(x, y, z);
                    Object state = RmWorld.state(level, x0 + x, y0 + y, z0 + z);
                    clip.states[i] = state;
                    if (!RmWorld.isAir(state)) {
                        clip.blockEntities[i] = RmWorld.saveBe(level, x0 + x, y0 + y, z0 + z);
                    }
                }
            }
        }

        // Scheduled ticks: saved as region-relative data so pending ticks travel with the clip.
        for (int[] t : RmWorld.scheduledTicks(level, x0, y0, z0, sx, sy, sz)) {
            // Each tick is stored as the clip-relative cell index followed by the three remaining
            // values, so t[0..2] must already be offsets inside the region, not world coordinates.
            clip.ticks.add(new int[] {clip.index(t[0], t[1], t[2]), t[3], t[4], t[5]});
        }

        if (withEntities) {
            // The entity bounds are inclusive maximum corners, hence the - 1 on each size.
            clip.entities.addAll(RmWorld.captureEntities(level, x0, y0, z0,
                    x0 + sx - 1, y0 + sy - 1, z0 + sz - 1));
        }
        return clip;
    }

    // ---- block jobs ----

    private static final AtomicInteger GROUPS = new AtomicInteger();

    /** A new id tying jobs into one undo step; pass it to runJob for every part. */
    static int newGroup() {
        // incrementAndGet starts at 1, so a real group is never 0; 0 is reserved for "no group",
        // and remember never merges it.
        return GROUPS.incrementAndGet();
    }

    /** Queues a job outside any undo group. */
    private static void runJob(Object level, RmJobs.Source source, int x, int y, int z, boolean skipAir,
            String label, Runnable onDone) {
        runJob(level, source, x, y, z, skipAir, label, onDone, 0);
    }

    private static void runJob(Object level, RmJobs.Source source, int x, int y, int z, boolean skipAir,
            String label, Runnable onDone, int group) {
        // The true flag marks a job that records undo history; undo and redo jobs pass false so
        // replaying history does not push new entries.
        RmJobs.Job job = new RmJobs.Job(level, source, x, y, z, skipAir,
                RmSettings.get().keepRunning, true, label, onDone);
        job.group = group;
        RmJobs.submit(job);
    }

    /** Adds a part to the group's action (a fresh one unless the group already has one)
        and makes room. Ops that place many jobs pass one group so one ctrl+Z undoes all. */
    private static void remember(int group, Part part, long blocks) {
        synchronized (RmOps.class) {
            Undo last = UNDO.peekLast();
            // Merging happens only into the newest entry. If another action lands between two jobs
            // of one group, the later jobs start a second entry with the same group.
            Undo target = group != 0 && last != null && last.group == group ? last : null;
            if (target == null) {
                target = new Undo(group);
                UNDO.addLast(target);
            }
            target.parts.add(part);
            target.blocks += blocks;
            // Any new change makes the redo chain invalid, because redo replays after-sources onto
            // a world that has now diverged.
            REDO.clear();
            trim();
        }
    }

    /** Records a finished job so ctrl+Z restores what it overwrote. */
    static void rememberJob(RmJobs.Job job, int sx, int sy, int sz) {
        RmJobs.Source before = job.changes.asSource(sx, sy, sz);
        // The block weight is what the job actually overwrote (before.count()), not the box
        // volume, so sparse pastes cost little history.
        remember(job.group, new Part(job.x0, job.y0, job.z0, before, job.source, job.skipAir),
                before.count());
    }

    /** Records a finished edit given as before / after clips. */
    static void rememberEdit(int x, int y, int z, Clip before, Clip after) {
        remember(0, new Part(x, y, z, RmJobs.Source.of(before), RmJobs.Source.of(after), false),
                before.volume());
    }

    /** Same, for a placement recorded as changed positions only: the after-source is a
        sparse one built from the placed blocks. */
    static void rememberSparse(int x0, int y0, int z0, int sx, int sy, int sz,
            RmJobs.Changes changes, List<Wiring.Placement> placed) {
        int[] indices = new int[placed.size()];
        Object[] states = new Object[placed.size()];
        for (int i = 0; i < placed.size(); i++) {
            Wiring.Placement p = placed.get(i);
            // Same x-major layout as the clip index: with sy = 4 and sz = 5, the offset (1, 2, 3)
            // gives (1*4 + 2)*5 + 3 = 33.
            indices[i] = ((p.x() - x0) * sy + (p.y() - y0)) * sz + (p.z() - z0);
            states[i] = p.state();
        }
        RmJobs.Source after = new RmJobs.Source(sx, sy, sz, indices, states, null, null, List.of());
        RmJobs.Source before = changes.asSource(sx, sy, sz);
        remember(0, new Part(x0, y0, z0, before, after, false), before.count());
    }

    /** Drops the oldest actions once the history exceeds either limit (always keeping one). */
    private static void trim() {
        long total = 0;
        for (Undo u : UNDO) {
            total += u.blocks;
        }
        // Even one entry over MAX_UNDO_BLOCKS is kept, so the action just made can always be
        // undone.
        while (UNDO.size() > MAX_UNDO || (total > MAX_UNDO_BLOCKS && UNDO.size() > 1)) {
            total -= UNDO.removeFirst().blocks;
        }
    }

    /** An all-air clip of the given size - what a clear pastes. */
    private static Clip air(int sx, int sy, int sz) {
        Clip clip = new Clip(sx, sy, sz);
        Arrays.fill(clip.states, RmWorld.parse("minecraft:air", Map.of()));
        return clip;
    }

    /** Sends a neighbor update to every cell of the shell just outside the box, so blocks next
        to an erased area notice the change. Skipped when the shell is too large. */
    private static void updateBorder(Object level, int[] b) {
        // This is the surface area of the box grown by one on each side. For a 10x10x10 box it is
        // 2*(13*13*3) = 1014 cells.
        long faces = 2L * ((long) (b[3] - b[0] + 3) * (b[4] - b[1] + 3)
                + (long) (b[3] - b[0] + 3) * (b[5] - b[2] + 3)
                + (long) (b[4] - b[1] + 3) * (b[5] - b[2] + 3));
        if (faces > 2_000_000L) {
            return;
        }
        // The loop walks the whole grown box, interior included, and filters with inside; its cost
        // grows with volume, not just with the shell.
        for (int x = b[0] - 1; x <= b[3] + 1; x++) {
            for (int y = b[1] - 1; y <= b[4] + 1; y++) {
                for (int z = b[2] - 1; z <= b[5] + 1; z++) {
                    boolean inside = x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4]
                            && z >= b[2] && z <= b[5];
                    if (!inside) {
                        RmWorld.neighborUpdate(level, x, y, z);
                    }
                }
            }
        }
    }

    // ---- copy / cut / erase ----

    /** Copies the selection into the clipboard; with cut, also clears it. */
    public static void copy(boolean cut) {
        int[] b = RmState.box();
        if (b == null) {
            RmState.error("Select an area first");
            return;
        }
        if (!canEdit()) {
            return;
        }
        int[] s = RmState.size();
        RmState.info(cut ? "Cutting..." : "Copying...");
        RmWorld.onServer(level -> {
            Clip clip = capture(level, b[0], b[1], b[2], s[0], s[1], s[2], true);
            // The clipboard is set on the server thread before any job runs, so a cut's clip holds
            // the blocks as they were before clearing.
            clipboard = clip;
            if (cut) {
                // Entities are removed at once, but the block clear is a queued job; for a while
                // the area is empty of entities yet still has its blocks.
                RmWorld.removeEntities(level, b[0], b[1], b[2], b[3], b[4], b[5]);
                runJob(level, RmJobs.Source.of(air(s[0], s[1], s[2])), b[0], b[1], b[2], false,
                        "Cutting", () -> RmState.info("Cut done"));
            }
            client(() -> RmState.info((cut ? "Cut " : "Copied ") + clip.solidCount() + " blocks"
                    + (clip.entities.isEmpty() ? "" : " + " + clip.entities.size() + " entities")
                    + " - Ctrl+V to paste"));
        });
    }

    /** Erases the selection. */
    public static void erase() {
        int[] b = RmState.box();
        if (b == null) {
            RmState.error("Select an area first");
            return;
        }
        if (!canEdit()) {
            return;
        }
        int[] s = RmState.size();
        RmWorld.onServer(level -> runJob(level, RmJobs.Source.of(air(s[0], s[1], s[2])),
                b[0], b[1], b[2], false, "Erasing", () -> {
            // The completion callback is bounced back to the server thread because updateBorder
            // touches the level.
            RmWorld.onServer(l -> updateBorder(l, b));
            RmState.info("Erased - Ctrl+Z to undo");
        }));
    }

    // ---- paste / move / stack ----

    /** Pastes a clip with its minimum corner at the given block. */
    public static void paste(Clip clip, int x, int y, int z) {
        if (clip == null || !canEdit()) {
            return;
        }
        RmWorld.onServer(level -> runJob(level, RmJobs.Source.of(clip), x, y, z,
                RmSettings.get().skipAir, "Pasting",
                () -> RmState.info("Pasted " + clip.solidCount() + " blocks - Ctrl+Z to undo")));
    }

    /** Applies a move: rebuilds the selection at its offset, rotated / mirrored, and clears the
        old spot to air, taking the region's entities along. */
    public static void applyMove() {
        int[] b = RmState.box();
        if (b == null || !RmState.moveActive() || !canEdit()) {
            return;
        }
        int[] s = RmState.size();
        int[] off = RmState.moveOffset.clone();
        int rot = RmState.moveRotation;
        boolean mir = RmState.moveMirror;
        RmWorld.onServer(level -> {
            Clip source = capture(level, b[0], b[1], b[2], s[0], s[1], s[2], true)
                    .transformed(rot, mir);
            // The difference is halved so a rotated clip whose X and Z sizes swapped stays centred
            // on the old footprint. For example, 6x4 turned to 4x6 shifts X by 1 and Z by -1.
            int nx = b[0] + off[0] + (s[0] - source.sx) / 2;
            int nz = b[2] + off[2] + (s[2] - source.sz) / 2;
            int ny = b[1] + off[1];
            RmWorld.removeEntities(level, b[0], b[1], b[2], b[3], b[4], b[5]);
            // Erase runs before place, and undo replays in reverse, so the new spot is restored
            // first and the old blocks come back last. This order matters where the two boxes
            // overlap.
            int group = newGroup(); // erase-old + place-new undo as ONE step
            // The source is captured before this erase job is queued, so the clip keeps the
            // original blocks even though the erase may run first.
            runJob(level, RmJobs.Source.of(air(s[0], s[1], s[2])), b[0], b[1], b[2], false,
                    "Moving", null, group);
            runJob(level, RmJobs.Source.of(source), nx, ny, nz, RmSettings.get().skipAir,
                    "Moving", () -> {
                        RmState.clearSelection();
                        RmState.info("Moved - Ctrl+Z to undo");
                    }, group);
        });
    }

    /** Places a copy of the selection at its offset, rotated / mirrored, then moves the
        selection onto the placed copy so further copies continue from there. */
    public static void applyCopy() {
        int[] b = RmState.box();
        if (b == null || !RmState.moveActive() || !canEdit()) {
            return;
        }
        int[] s = RmState.size();
        int[] off = RmState.moveOffset.clone();
        int rot = RmState.moveRotation;
        boolean mir = RmState.moveMirror;
        RmWorld.onServer(level -> {
            Clip copy = capture(level, b[0], b[1], b[2], s[0], s[1], s[2], true)
                    .transformed(rot, mir);
            int nx = b[0] + off[0] + (s[0] - copy.sx) / 2;
            int nz = b[2] + off[2] + (s[2] - copy.sz) / 2;
            int ny = b[1] + off[1];
            runJob(level, RmJobs.Source.of(copy), nx, ny, nz, RmSettings.get().skipAir, "Copying", () -> {
                RmState.cornerA = new int[] {nx, ny, nz};
                // The selection moves onto the placed copy using the transformed sizes, so further
                // copies step from the new spot with its rotated footprint.
                RmState.cornerB = new int[] {nx + copy.sx - 1, ny + copy.sy - 1, nz + copy.sz - 1};
                RmState.resetTransforms();
                RmState.copyPlaced = true;
                RmState.info("Copied - scroll + left click for another, left click again to finish  \u00b7  Ctrl+Z undoes it");
            });
        });
    }

    /** Stacks copies of the selection on a grid: RmState.stack gives the signed copy count per
        axis, each copy one selection size apart. One background job per copy, one undo step. */
    public static void applyStack() {
        int[] b = RmState.box();
        // The counts are copied here because the server task runs later, and the client may reset
        // RmState.stack in the meantime.
        int[] counts = RmState.stack.clone();
        long copies = RmState.stackCopies();
        if (b == null || copies == 0 || !canEdit()) {
            return;
        }
        int[] s = RmState.size();
        RmWorld.onServer(level -> {
            Clip source = capture(level, b[0], b[1], b[2], s[0], s[1], s[2], true);
            RmJobs.Source stackSource = RmJobs.Source.of(source);
            int group = newGroup(); // the whole stack is one ctrl+Z
            long placed = 0;
            // Every cell of the counts box, stepping one selection size per axis in the
            // direction of that axis' count.
            for (int i = 0; i <= Math.abs(counts[0]); i++) {
                for (int j = 0; j <= Math.abs(counts[1]); j++) {
                    for (int k = 0; k <= Math.abs(counts[2]); k++) {
                        if (i == 0 && j == 0 && k == 0) {
                            continue; // the original, where it sits
                        }
                        placed++;
                        // copies equals the number of non-origin cells visited, so the last flag
                        // fires exactly once, on the final job.
                        boolean last = placed == copies;
                        // A count of 0 gives signum 0 and a single step i = 0, so that axis never
                        // leaves the original position.
                        int x = b[0] + Integer.signum(counts[0]) * s[0] * i;
                        int y = b[1] + Integer.signum(counts[1]) * s[1] * j;
                        int z = b[2] + Integer.signum(counts[2]) * s[2] * k;
                        runJob(level, stackSource, x, y, z, RmSettings.get().skipAir,
                                "Stacking " + placed + "/" + copies, last ? () -> {
                                    RmState.clearSelection();
                                    RmState.info("Stacked " + copies + " copies - Ctrl+Z undoes the whole stack");
                                } : null, group);
                    }
                }
            }
        });
    }

    // ---- replace ----

    /** Replaces blocks whose id is in `fromIds` with `toComponent`. `fromIds` containing "*"
     *  means every non-air block. `chance` is the probability (0-100) each matching block is
     *  actually changed: 100 or more replaces all. */
    public static void replace(List<String> fromIds, String toComponent, ReplaceProps.Options opts,
            int chance) {
        int[] b = RmState.box();
        if (b == null || !canEdit()) {
            return;
        }
        Object target = RmWorld.fromText(toComponent);
        if (target == null) {
            RmState.error("Unknown block: " + toComponent);
            return;
        }
        // Properties written explicitly in the target text, and all properties the target has:
        // ReplaceProps.carry decides which of a matched block's properties carry over.
        Set<String> explicit = ReplaceProps.parse(toComponent).keySet();
        Set<String> targetProps = ReplaceProps.parse(RmWorld.toText(target)).keySet();
        boolean any = fromIds.contains("*");
        Random rand = new Random();
        int[] s = RmState.size();
        RmWorld.onServer(level -> {
            Clip current = capture(level, b[0], b[1], b[2], s[0], s[1], s[2]);
            Clip after = new Clip(s[0], s[1], s[2]);
            int changed = 0;
            for (int i = 0; i < current.states.length; i++) {
                Object state = current.states[i];
                boolean match = any ? !RmWorld.isAir(state) : fromIds.contains(RmWorld.id(state));
                // Cells that fail the roll stay null in after. With skipAir false they are still
                // written as empty source cells; see RmJobs.Source for how nulls apply.
                if (!match || (chance < 100 && rand.nextInt(100) >= chance)) {
                    continue;
                }
                Object next = target;
                // Properties the matched block had can carry over (facing, power and so on),
                // limited by what the target supports and by what the user typed explicitly.
                Map<String, String> carried = ReplaceProps.carry(ReplaceProps.parse(
                        RmWorld.toText(state)), targetProps, explicit, opts);
                for (Map.Entry<String, String> e : carried.entrySet()) {
                    next = RmWorld.with(next, e.getKey(), e.getValue());
                }
                after.states[i] = next;
                changed++;
            }
            int count = changed;
            runJob(level, RmJobs.Source.of(after), b[0], b[1], b[2], false, "Replacing",
                    () -> RmState.info("Replaced " + count + " blocks"));
        });
    }

    // ---- undo / redo ----

    public static void undo() {
        Undo u;
        synchronized (RmOps.class) {
            // The entry moves to REDO before its jobs run, so a second ctrl+Z pops the next older
            // action instead of repeating this one.
            u = UNDO.pollLast();
            if (u != null) {
                REDO.addLast(u);
            }
        }
        if (u == null) {
            RmState.error("Nothing to undo");
            return;
        }
        // Reverse order: an undo of a compound action puts things back the way they started.
        RmWorld.onServer(level -> {
            for (int i = u.parts.size() - 1; i >= 0; i--) {
                Part p = u.parts.get(i);
                RmJobs.submit(new RmJobs.Job(level, p.before(), p.x(), p.y(), p.z(), false,
                        RmSettings.get().keepRunning, false, "Undoing",
                        i == 0 ? () -> RmState.info("Undone") : null));
            }
        });
    }

    public static void redo() {
        Undo u;
        synchronized (RmOps.class) {
            u = REDO.pollLast();
            if (u != null) {
                UNDO.addLast(u);
            }
        }
        if (u == null) {
            RmState.error("Nothing to redo");
            return;
        }
        RmWorld.onServer(level -> {
            for (int i = 0; i < u.parts.size(); i++) {
                Part p = u.parts.get(i);
                // Redo honours each part's skipAir, while undo never skips air: the before-source
                // has to clear what the action placed.
                RmJobs.submit(new RmJobs.Job(level, p.after(), p.x(), p.y(), p.z(), p.skipAir(),
                        RmSettings.get().keepRunning, false, "Redoing",
                        i == u.parts.size() - 1 ? () -> RmState.info("Redone") : null));
            }
        });
    }

    /** Clears the undo and redo history. */
    public static void reset() {
        synchronized (RmOps.class) {
            UNDO.clear();
            REDO.clear();
        }
    }
}
