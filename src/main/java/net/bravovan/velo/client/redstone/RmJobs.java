/*
 * Queues paste and move jobs and lays each one down over several server ticks, spending a per-tick
 * budget. serverTick takes the head of the deque and hands it to step, which walks the job through
 * phases 0 to 4: blocks, block entities, optionally pending ticks with neighbour wakes, entities,
 * then done. Budget left over when a job finishes carries into the next queued job, so several
 * small jobs can complete in one tick. Each block a job replaces is logged in its Changes, which
 * become an undo step through RmOps when the job ends. Every touch of the queue holds the RmJobs
 * class lock.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * The job queue. A paste or move is laid down in passes, a budgeted slice per server
 * tick: blocks first, then block entities, then (only when kept running) pending ticks
 * and neighbour updates, and finally entities.
 */
@Environment(EnvType.CLIENT)
public final class RmJobs {

    /** Anything a job can paste: a clip or another job's changes. */
    @Environment(EnvType.CLIENT)
    static final class Source {
        /**
         * Box size. A box index b maps to the offset x = b / (sy*sz), y = (b / sz) % sy, z = b %
         * sz, which is how step decodes it.
         */
        final int sx, sy, sz;
        //non-null means "sparse": only these box-indices have entries in the arrays
        final int[] indices;
        /**
         * With a sparse source these run parallel to indices, otherwise there is one slot per box
         * cell. A null state leaves that cell alone, and blockEntities may itself be null.
         */
        final Object[] states, blockEntities;
        final List<int[]> ticks;            //{boxIndex, then scheduleExact's arguments}
        final List<Object[]> entities;      //{relX, relY, relZ, rotation, type}

        Source(int sx, int sy, int sz, int[] indices, Object[] states,
               Object[] blockEntities, List<int[]> ticks, List<Object[]> entities) {
            this.sx = sx; this.sy = sy; this.sz = sz;
            this.indices = indices; this.states = states; this.blockEntities = blockEntities;
            // A null tick list becomes empty, so phase 2 can iterate it without a null check.
            this.ticks = ticks == null ? List.of() : ticks;
            this.entities = entities;
        }

        /**
         * Wraps a clip as a dense source: indices stay null, so each array slot is its own box
         * index.
         */
        static Source of(Clip clip) {
            return new Source(clip.sx, clip.sy, clip.sz, null, clip.states, clip.blockEntities,
                    clip.ticks, clip.entities);
        }

        /**
         * Number of entries to walk: the index list for a sparse source, the whole state array for
         * a dense one.
         */
        int count() { return indices != null ? indices.length : states.length; }

        int boxIndex(int i) { return indices != null ? indices[i] : i; }
    }

    /** What a job actually did - the material for its undo step. */
    @Environment(EnvType.CLIENT)
    static final class Changes {
        /**
         * Entries in use. The three arrays run in parallel, and slots past size hold nothing
         * meaningful.
         */
        int size;
        int[] indices = new int[256];
        Object[] states = new Object[256];
        Object[] blockEntities = new Object[256];

        /**
         * Appends one replaced cell. When the arrays are full, all three double together (256 to
         * 512 and so on), so they always keep the same length.
         */
        void add(int index, Object state, Object blockEntity) {
            if (size == indices.length) {
                int n = size * 2;
                indices = java.util.Arrays.copyOf(indices, n);
                states = java.util.Arrays.copyOf(states, n);
                blockEntities = java.util.Arrays.copyOf(blockEntities, n);
            }
            indices[size] = index;
            states[size] = state;
            blockEntities[size] = blockEntity;
            size++;
        }

        /**
         * Trims the record to size and turns it into a sparse Source with no ticks and no
         * entities, so it can be pasted back like any other source.
         */
        Source asSource(int sx, int sy, int sz) {
            return new Source(sx, sy, sz,
                    java.util.Arrays.copyOf(indices, size),
                    java.util.Arrays.copyOf(states, size),
                    java.util.Arrays.copyOf(blockEntities, size),
                    null, List.of());
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Job {
        final Object level;
        final Source source;
        final int x0, y0, z0;
        final boolean skipAir;
        final boolean keepRunning;
        final boolean recordUndo;
        final String label;
        final Runnable onDone;
        int group;

        /**
         * Progress state: phase runs from 0 to 4, where 4 means done. cursor is the next entry
         * within the current phase, and cancelled is set through cancelCurrent and checked at the
         * next step.
         */
        final Changes changes = new Changes();
        int phase, cursor;
        boolean cancelled;

        Job(Object level, Source source, int x0, int y0, int z0, boolean skipAir,
            boolean keepRunning, boolean recordUndo, String label, Runnable onDone) {
            this.level = level;
            this.source = source;
            this.x0 = x0; this.y0 = y0; this.z0 = z0;
            this.skipAir = skipAir;
            this.keepRunning = keepRunning;
            this.recordUndo = recordUndo;
            this.label = label;
            this.onDone = onDone;
        }
    }

    /**
     * Sends a neighbour update to each non-air cell in the one-cell shell around the box, then to
     * redstone on the box's own faces. Example: a 10x10x10 paste gives a shell estimate of
     * 2*(12*12*3) = 864, far under the 2,000,000 cap.
     */
    private static void wakeBorder(Object level, int x0, int y0, int z0, int sx, int sy, int sz) {
        //a shell this large is not woken at all
        long shell = 2L * ((long) (sx + 2) * (sy + 2) + (long) (sx + 2) * (sz + 2)
                + (long) (sy + 2) * (sz + 2));
        if (shell > 2_000_000) return;
        // Walks the whole enlarged box and filters with the border test, so this pass costs time
        // in proportion to the volume, not just the shell.
        for (int x = x0 - 1; x <= x0 + sx; x++) {
            for (int y = y0 - 1; y <= y0 + sy; y++) {
                for (int z = z0 - 1; z <= z0 + sz; z++) {
                    boolean border = x < x0 || y < y0 || z < z0
                            || x >= x0 + sx || y >= y0 + sy || z >= z0 + sz;
                    if (border && !RmWorld.isAir(RmWorld.state(level, x, y, z))) {
                        RmWorld.neighborUpdate(level, x, y, z);
                    }
                }
            }
        }
        //...and the redstone on the paste's own outer faces
        for (int x = x0; x < x0 + sx; x++) {
            for (int y = y0; y < y0 + sy; y++) {
                for (int z = z0; z < z0 + sz; z++) {
                    // Example with z0 = 0 and sz = 5: an interior cell at z = 1 sets z to 3, and
                    // the loop's z++ lands on 4, the far face, so interior columns are crossed in
                    // one jump.
                    if (x == x0 || y == y0 || z == z0 || x == x0 + sx - 1
                            || y == y0 + sy - 1 || z == z0 + sz - 1) {
                        Object st = RmWorld.state(level, x, y, z);
                        if (!RmWorld.isAir(st) && RmOps.isRedstone(RmWorld.id(st))) {
                            RmWorld.neighborUpdate(level, x, y, z);
                        }
                    } else {
                        //interior cell: jump straight to the far face
                        z = z0 + sz - 2;
                    }
                }
            }
        }
    }

    /**
     * Only the head job is ever stepped, so jobs run strictly in submission order.
     */
    private static final Deque<Job> QUEUE = new ArrayDeque<>();
    /**
     * Volatile, so readers on other threads see the latest text and fraction. status is null while
     * nothing is queued.
     */
    private static volatile String status;
    private static volatile double progress;

    private RmJobs() {
    }

    public static String status() { return status; }

    public static double progress() { return progress; }

    /**
     * Appends behind any running job. Its 0% text replaces the status line until the next step
     * reports on the head.
     */
    static synchronized void submit(Job job) {
        QUEUE.addLast(job);
        status = job.label + " 0%";
    }

    /**
     * Runs on the server thread and only flags the head job. Its next step jumps to phase 4, keeps
     * what was already placed and still records that as an undo step.
     */
    public static void cancelCurrent() {
        RmWorld.onServer(level -> {
            synchronized (RmJobs.class) {
                Job job = QUEUE.peekFirst();
                if (job != null) job.cancelled = true;
            }
        });
    }

    /**
     * Drops every queued job, a half-done head included, without letting any reach its finishing
     * code. Blocks already placed stay, and no undo step is recorded for them.
     */
    public static synchronized void cancelAll() {
        QUEUE.clear();
        status = null;
    }

    /**
     * Called per server tick for one level. The budget is the paste speed in block placements, or
     * Long.MAX_VALUE for Instant. Each finished job costs one more unit, and at most 512 jobs run
     * per call. Example: at speed 1000, a first job needing 300 placements leaves 700, minus 1, so
     * the next job starts with 699.
     */
    public static void serverTick(Object level) {
        int speed = RmSettings.get().pasteSpeed;
        long budget = speed <= 0 ? Long.MAX_VALUE : speed; //<=0 = "Instant"
        for (int jobs = 0; jobs < 512 && budget > 0; budget = Math.max(0, budget - 1), jobs++) {
            Job job;
            synchronized (RmJobs.class) {
                job = QUEUE.peekFirst();
            }
            // A head job aimed at another level stops this call, and every job behind it waits as
            // well.
            if (job == null || job.level != level) return; //empty, or it belongs to the other side
            budget = step(level, job, budget);
            // A job still short of phase 4 means the budget ran out, so no later job may start
            // this tick.
            if (job.phase < 4) return; //slice used up - carry on next tick
        }
    }

    /**
     * Advances one job as far as the budget allows and returns what remains. The return can go
     * below zero after phase 2, and serverTick clamps it to zero. Block entities cost 4 each and
     * ticks 1 each, while the wake and entity passes always run to the end.
     */
    private static long step(Object level, Job job, long budget) {
        Source src = job.source;
        int n = src.count();
        int layer = src.sy * src.sz;

        // A cancelled job skips straight to the finishing code, so its partial changes still
        // become an undo step.
        if (job.cancelled) job.phase = 4;

        while (budget > 0 && job.phase < 4) {
            switch (job.phase) {
                case 0 -> {
                    //skipped cells cost no budget
                    blocks:
                    while (budget > 0 && job.cursor < n) {
                        int i = job.cursor++;
                        Object state = src.states[i];
                        if (state == null || (job.skipAir && RmWorld.isAir(state))) continue blocks;
                        int b = src.boxIndex(i);
                        // Decodes the box index into world coordinates. Example: a 3x2x4 box gives
                        // layer 8, and b = 13 lands at offset x 1, y (13/4)%2 = 1, z 13%4 = 1.
                        int x = job.x0 + b / layer, y = job.y0 + (b / src.sz) % src.sy, z = job.z0 + b % src.sz;
                        Object old = RmWorld.state(level, x, y, z);
                        // A cell already holding the very same state object costs nothing and
                        // records no undo entry.
                        if (old == state) continue blocks;
                        // Captures the old state, and its saved block entity unless it is air,
                        // before overwriting, so undo can restore both.
                        if (job.recordUndo) {
                            job.changes.add(b, old, RmWorld.isAir(old) ? null : RmWorld.saveBe(level, x, y, z));
                        }
                        RmWorld.set(level, x, y, z, state, 2 | 16 | 800);
                        budget--;
                    }
                    // The phase only advances once every entry has been walked. Otherwise the
                    // cursor keeps the place for the next tick.
                    if (job.cursor >= n) {
                        job.phase = 1;
                        job.cursor = 0;
                    }
                }

                case 1 -> {
                    bes:
                    while (budget > 0 && job.cursor < n) {
                        int i = job.cursor++;
                        Object tag = src.blockEntities == null ? null : src.blockEntities[i];
                        if (tag == null) continue bes;
                        int b = src.boxIndex(i);
                        RmWorld.loadBe(level, job.x0 + b / layer, job.y0 + (b / src.sz) % src.sy,
                                job.z0 + b % src.sz, tag);
                        budget -= 4;
                    }
                    if (job.cursor >= n) {
                        //only a keep-running paste restores pending ticks and wakes its neighbours
                        job.phase = job.keepRunning ? 2 : 3;
                        job.cursor = 0;
                    }
                }

                case 2 -> {
                    // t[1] and t[2] pass straight to scheduleExact, and t[3] equal to 1 becomes
                    // its boolean argument.
                    for (int[] t : src.ticks) {
                        int b = t[0];
                        RmWorld.scheduleExact(level, job.x0 + b / layer, job.y0 + (b / src.sz) % src.sy,
                                job.z0 + b % src.sz, t[1], t[2], t[3] == 1);
                    }
                    budget -= src.ticks.size();
                    //a full clip wakes its border; a sparse source wakes every cell it touched
                    if (src.indices == null) {
                        wakeBorder(level, job.x0, job.y0, job.z0, src.sx, src.sy, src.sz);
                    } else {
                        for (int i = 0; i < n; i++) {
                            int b = src.boxIndex(i);
                            RmWorld.neighborUpdate(level, job.x0 + b / layer, job.y0 + (b / src.sz) % src.sy,
                                    job.z0 + b % src.sz);
                        }
                    }
                    job.phase = 3;
                    job.cursor = 0;
                }

                case 3 -> {
                    // Offsets are boxed doubles and the rotation a float, each added to the job
                    // origin.
                    for (Object[] e : src.entities) {
                        RmWorld.spawnEntity(level, e[4], job.x0 + (double) e[0], job.y0 + (double) e[1],
                                job.z0 + (double) e[2], (float) e[3]);
                    }
                    job.phase = 4;
                }

                default -> job.phase = 4;
            }
        }

        //placing blocks fills the first 80%, each later phase another 5%
        double done = job.phase >= 4 ? 1.0
                : job.phase == 0 ? (double) job.cursor / Math.max(1, n) * 0.8 : 0.8 + 0.05 * job.phase;
        progress = done;
        status = job.label + " " + Math.round(done * 100) + "%";

        if (job.phase >= 4) {
            synchronized (RmJobs.class) {
                // cancelAll may already have removed this job, so it is only polled while it is
                // still first.
                if (QUEUE.peekFirst() == job) QUEUE.pollFirst();
                status = QUEUE.isEmpty() ? null : QUEUE.peekFirst().label + " 0%";
            }
            if (job.recordUndo && job.changes.size > 0) {
                RmOps.rememberJob(job, src.sx, src.sy, src.sz);
            }
            //the message and the callback run on the client thread
            boolean cancelled = job.cancelled;
            class_310.method_1551().execute(() -> {
                if (cancelled) {
                    RmState.error(job.label + " stopped - what was placed stays (Ctrl+Z undoes it)");
                } else if (job.onDone != null) {
                    job.onDone.run();
                }
            });
        }
        return budget;
    }
}
