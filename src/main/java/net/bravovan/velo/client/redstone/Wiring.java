/*
 * Plans a redstone connection between two clicked block faces and builds it. plan() snapshots the
 * endpoints and settings on the client thread, then runs one of three searches on a single
 * background thread against a cached Grid view: water, observer line, or dust with repeaters and
 * torch towers. The finished Result is parked in a volatile slot, and tick() moves it into the
 * visible preview on the client thread. build() replays that preview on the server thread,
 * rechecks each cell against live blocks before changing anything, and records the old states for
 * undo. A shared generation counter lets any newer plan, clear or reset make an older search stop
 * and discard its output.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;

public final class Wiring {

    /**
     * One block to set. order groups placements for building: 0 for support blocks, 1 for torches,
     * repeaters and observers, 2 for dust. build() sorts ascending so supports go down first, and
     * put() lets a higher order replace a lower one at the same cell.
     */
    public record Placement(int x, int y, int z, Object state, int order) {
    }

    /**
     * fail() leaves summary null with no placements, while the successful planners pass a null
     * error.
     */
    public record Result(List<Placement> placements, String summary, String error) {
        static Result fail(String error) {
            return new Result(List.of(), null, error);
        }
    }

    /**
     * A single daemon thread, so plans run one after another in submission order and never keep
     * the JVM alive; its priority sits one below normal.
     */
    private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "velo-wire-planner");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    // Any plan that is still running when its generation changes simply abandons its own work.
    private static final AtomicInteger GENERATION = new AtomicInteger();

    // Worker threads publish finished plans here; the client thread picks them up in tick().
    private static volatile List<Placement> preview = List.of();
    private static volatile String summary;
    /**
     * Status text set by Grid.step() on the worker; tick() clears it once a result arrives.
     */
    private static volatile String progress;
    /**
     * Latest finished Result waiting for tick(), or null when nothing is waiting.
     */
    private static volatile Result pending;
    /**
     * Cells the worker allowed to be replaced, published together with pending. They are copied to
     * previewOverrides only when that result succeeds, and build() checks against
     * previewOverrides.
     */
    private static volatile Set<Long> pendingOverrides = Set.of();
    private static volatile Set<Long> previewOverrides = Set.of();

    /**
     * Cap on nodes expanded across every attempt of one plan, since Grid.expansions is never reset
     * between planDust retries.
     */
    public static final int MAX_EXPANSIONS = 1_500_000;
    /**
     * Largest Manhattan distance allowed between the clicked blocks; the dust search also drops
     * moves that stray more than this plus 32 blocks horizontally from its first cell.
     */
    public static final int MAX_DISTANCE = 2000;
    /**
     * Multiplies the heuristic; a factor above 1 makes the search greedier, expanding fewer nodes
     * at the cost of routes that may be longer than the cheapest.
     */
    private static final double WEIGHT = 1.6;

    private Wiring() {
    }

    public static List<Placement> preview() {
        return preview;
    }

    public static String summary() {
        return summary;
    }

    public static String progressText() {
        return progress;
    }

    public static void clearPreview() {
        // Bumping the generation makes any running plan see itself as cancelled and drop its
        // output.
        GENERATION.incrementAndGet();
        preview = List.of();
        summary = null;
        progress = null;
    }

    public static void reset() {
        // Also forgets both chosen endpoints, so plan() does nothing until a new start and end are
        // picked.
        clearPreview();
        RmState.wireStart = null;
        RmState.wireEnd = null;
    }

    static long key(int x, int y, int z) {
        // Packs a position into one long: x and z are offset by 30,000,000 and y by 2048 to make
        // them non-negative, then x takes bits 38 and up, y bits 26 to 37 and z the low 26 bits.
        // For (0, 64, 0) that is (30,000,000 << 38) | (2112 << 26) | 30,000,000, and y only fits
        // from -2048 to 2047.
        return ((long) (x + 30_000_000) << 38) | ((long) (y + 2048) << 26) | (z + 30_000_000);
    }

    // Client thread: move a finished plan from the worker slot to the visible preview.
    static void tick() {
        // Reading pending once into a local keeps the null check and the use on the same Result.
        Result r = pending;
        if (r == null) {
            return;
        }
        pending = null;
        progress = null;
        if (r.error() != null) {
            preview = List.of();
            summary = null;
            RmState.error(r.error());
        } else {
            preview = r.placements();
            // The overrides travel with a successful plan, so build() checks against the cells
            // that plan was allowed to replace.
            previewOverrides = pendingOverrides;
            summary = r.summary();
            RmState.info(r.summary() + " - left click / Enter builds");
        }
    }

    // Thread-confined block view that also remembers which of its cells may be replaced.
    static final class Grid {
        final Object level;
        final boolean through;
        final int generation;
        /**
         * Block states read so far, keyed by key(); each cell's state is fetched from the level at
         * most once per grid, so a plan keeps seeing the state it first read.
         */
        private final Map<Long, Object> cache = new HashMap<>();
        final Set<Long> overrides = new HashSet<>();
        /**
         * Nodes expanded by every search run on this grid; searches stop at MAX_EXPANSIONS.
         */
        int expansions;

        Grid(Object level, boolean through, int generation) {
            this.level = level;
            this.through = through;
            this.generation = generation;
        }

        Object state(int x, int y, int z) {
            return cache.computeIfAbsent(key(x, y, z), k -> RmWorld.state(level, x, y, z));
        }

        String id(int x, int y, int z) {
            return RmWorld.id(state(x, y, z));
        }

        boolean air(int x, int y, int z) {
            // Replaceable, and not a fluid, which means any id containing water or lava.
            return RmWorld.replaceable(state(x, y, z))
                    && !id(x, y, z).contains("water") && !id(x, y, z).contains("lava");
        }

        boolean conductor(int x, int y, int z) {
            return RmWorld.conductor(level, x, y, z);
        }

        boolean water(int x, int y, int z) {
            return id(x, y, z).equals("minecraft:water");
        }

        // A cell the planner is allowed to place its own blocks into.
        boolean placeable(int x, int y, int z) {
            if (air(x, y, z)) {
                return true;
            }
            // A non-empty cell can be taken only in Go Through mode or inside an endpoint
            // override, and never if it is protected or a fluid.
            String id = id(x, y, z);
            return (through || overrides.contains(key(x, y, z)))
                    && !protectedBlock(id)
                    && !id.contains("water") && !id.contains("lava");
        }

        // Lets the planner replace blocks in the 3x3x3 around the cell in front of a clicked face.
        void allowEndpoint(int[] clicked) {
            // clicked holds x, y, z and a face index; the face offset gives the cell the route
            // starts or ends in.
            int[] o = RmWorld.faceOffset(clicked[3]);
            int cx = clicked[0] + o[0];
            int cy = clicked[1] + o[1];
            int cz = clicked[2] + o[2];
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        overrides.add(key(cx + dx, cy + dy, cz + dz));
                    }
                }
            }
        }

        boolean cancelled() {
            // True once plan(), clearPreview() or reset() has moved the shared counter past this
            // grid's value.
            return generation != GENERATION.get();
        }

        void step(String what) {
            expansions++;
            // Refreshes the progress text every 20,000 expansions; at 40,000 it reads "Finding
            // redstone route... 40k steps".
            if (expansions % 20000 == 0) {
                progress = what + "... " + (expansions / 1000) + "k steps";
            }
        }
    }

    static boolean protectedBlock(String id) {
        // Matches by substring, so ids such as redstone_lamp, trapped_chest or powered_rail count
        // too; only bedrock is matched exactly.
        return id.contains("redstone") || id.contains("repeater") || id.contains("comparator")
                || id.contains("observer") || id.contains("piston") || id.contains("hopper")
                || id.contains("chest") || id.contains("barrel") || id.contains("dispenser")
                || id.contains("dropper") || id.contains("furnace") || id.contains("shulker")
                || id.equals("minecraft:bedrock") || id.contains("lever") || id.contains("button")
                || id.contains("rail") || id.contains("crafter") || id.contains("command_block")
                || id.contains("sign");
    }

    /**
     * water selects the water router; otherwise the configured wire style picks observers or dust.
     */
    public static void plan(boolean water) {
        int[] start = RmState.wireStart;
        int[] end = RmState.wireEnd;
        Object level = RmWorld.clientLevel();
        if (start == null || end == null || level == null) {
            return;
        }
        // Manhattan distance between the clicked blocks; (0, 64, 0) to (1200, 70, -900) gives 1200
        // + 6 + 900 = 2106, which is over the limit.
        int distance = Math.abs(start[0] - end[0]) + Math.abs(start[1] - end[1]) + Math.abs(start[2] - end[2]);
        if (distance > MAX_DISTANCE) {
            RmState.error("Too far - at most " + MAX_DISTANCE + " blocks per route");
            return;
        }
        // Taking a new generation cancels any plan still running, and the old preview is hidden at
        // once.
        int generation = GENERATION.incrementAndGet();
        preview = List.of();
        summary = null;
        progress = "Finding route...";
        // Settings are read here on the client thread and captured, so later changes don't affect
        // this plan.
        boolean through = "Go Through".equals(RmSettings.get().pathMode);
        String style = RmSettings.get().wireStyle;
        PLANNER.execute(() -> {
            Grid grid = new Grid(level, through, generation);
            // The 3x3x3 allowance around each endpoint cell includes the clicked block, so those
            // two keys are removed again right after.
            grid.allowEndpoint(start);
            grid.allowEndpoint(end);
            grid.overrides.remove(key(start[0], start[1], start[2]));
            grid.overrides.remove(key(end[0], end[1], end[2]));
            long t0 = System.nanoTime();
            Result result;
            // Only RuntimeExceptions become a failed result; they are logged and the user sees a
            // generic message.
            try {
                result = water ? WaterRouter.plan(grid, start, end)
                        : "Observer".equals(style) ? planObservers(grid, start, end)
                        : planDust(grid, start, end);
            } catch (RuntimeException e) {
                BravoVan.LOGGER.warn("Route planning failed", e);
                result = Result.fail("Couldn't plan this route");
            }
            // A superseded plan publishes nothing, not even its error.
            if (grid.cancelled()) {
                return;
            }
            // The overrides are written before the volatile pending, so a tick() that sees this
            // result also sees these overrides.
            pendingOverrides = Set.copyOf(grid.overrides);
            if (result.error() == null) {
                // The elapsed time in milliseconds is appended to the summary only on success.
                result = new Result(result.placements(),
                        result.summary() + " (" + ((System.nanoTime() - t0) / 1_000_000L) + " ms)", null);
            }
            pending = result;
        });
    }

    public static void build() {
        // Runs on the client thread: it snapshots the preview and its overrides, computes a
        // bounding box, clears the preview and endpoints, and hands all checks and changes to the
        // server thread.
        List<Placement> placements = preview;
        if (placements.isEmpty()) {
            return;
        }
        if (!RedstoneMode.canEdit()) {
            RmState.error("Building needs singleplayer creative");
            return;
        }
        // Go Through is read from the current settings here, not from the ones in force when the
        // plan ran.
        boolean through = "Go Through".equals(RmSettings.get().pathMode);
        Set<Long> overrides = previewOverrides;
        List<Placement> sorted = new ArrayList<>(placements);
        sorted.sort(Comparator.comparingInt(Placement::order));
        // Bounding box as min x, y, z then max x, y, z; placements at x 5 and 9 give b[0] = 5,
        // b[3] = 9 and width sx = 5.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Placement p : sorted) {
            b[0] = Math.min(b[0], p.x());
            b[1] = Math.min(b[1], p.y());
            b[2] = Math.min(b[2], p.z());
            b[3] = Math.max(b[3], p.x());
            b[4] = Math.max(b[4], p.y());
            b[5] = Math.max(b[5], p.z());
        }
        int sx = b[3] - b[0] + 1;
        int sy = b[4] - b[1] + 1;
        int sz = b[5] - b[2] + 1;
        // reset() runs before the server task, so the preview is gone even if validation then
        // rejects the build.
        reset();
        // Validate on the server thread against live blocks rather than a possibly stale preview.
        RmWorld.onServer(level -> {
            for (Placement p : sorted) {
                Object current = RmWorld.state(level, p.x(), p.y(), p.z());
                // States are compared by identity; an unchanged or replaceable cell needs no
                // permission.
                if (current == p.state() || RmWorld.replaceable(current)) {
                    continue;
                }
                // An existing conductor can stand in for a support block.
                if (p.order() == 0 && RmWorld.conductor(level, p.x(), p.y(), p.z())) {
                    continue;
                }
                // Reads as (not Go Through and not an override) or protected, so a protected block
                // stops the build even in Go Through mode. One blocked cell aborts before any
                // block is changed, and the error is posted back to the client thread.
                if (!through && !overrides.contains(key(p.x(), p.y(), p.z()))
                        || protectedBlock(RmWorld.id(current))) {
                    class_310.method_1551().execute(() -> RmState.error("Blocked at "
                            + p.x() + " " + p.y() + " " + p.z() + " by "
                            + RmWorld.id(current).replace("minecraft:", "") + " - plan again"));
                    return;
                }
            }
            // Each old state is stored under its index in the bounding box, ((x - minX) * sy + (y
            // - minY)) * sz + (z - minZ); with sy = 2 and sz = 4, offsets (1, 1, 2) give (1 * 2 +
            // 1) * 4 + 2 = 14. Block entity data is saved only for non-air cells.
            RmJobs.Changes changes = new RmJobs.Changes();
            for (Placement p : sorted) {
                Object old = RmWorld.state(level, p.x(), p.y(), p.z());
                changes.add((((p.x() - b[0]) * sy) + (p.y() - b[1])) * sz + (p.z() - b[2]),
                        old, RmWorld.isAir(old) ? null : RmWorld.saveBe(level, p.x(), p.y(), p.z()));
                RmWorld.set(level, p.x(), p.y(), p.z(), p.state(), 3);
            }
            // Shapes are refreshed only after every block is set, so each one sees its final
            // neighbours.
            for (Placement p : sorted) {
                RmWorld.refreshShape(level, p.x(), p.y(), p.z());
            }
            // Only the non-support blocks get neighbour updates.
            for (Placement p : sorted) {
                if (p.order() >= 1) {
                    RmWorld.neighborUpdate(level, p.x(), p.y(), p.z());
                }
            }
            // Hands the box, the saved old states and the placements to the undo history.
            RmOps.rememberSparse(b[0], b[1], b[2], sx, sy, sz, changes, sorted);
            int count = sorted.size();
            class_310.method_1551().execute(
                    () -> RmState.info("Built " + count + " blocks - Ctrl+Z to undo"));
        });
    }

    // Dust planner. Moves go one block horizontally, optionally stepping one block up or down;
    // when the end is well above, a torch tower can climb five blocks at once.
    private static final int[][] HORIZONTAL = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /**
     * START seeds a search, and FLAT is the only move the observer planner uses.
     */
    private enum Move { START, FLAT, UP, DOWN, TOWER }

    /**
     * Search node. dir indexes HORIZONTAL in the dust planner and ALL_DIRS in the observer
     * planner, and is -1 at the start. g is the cost so far and f adds the heuristic; ordering
     * uses f alone, so ties leave the queue in no fixed order.
     */
    private static final class Node implements Comparable<Node> {
        final int x;
        final int y;
        final int z;
        final int dir;
        final Move move;
        final int g;
        final double f;
        final Node parent;

        Node(int x, int y, int z, int dir, Move move, int g, double h, Node parent) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dir = dir;
            this.move = move;
            this.g = g;
            this.f = g + h;
            this.parent = parent;
        }

        @Override
        public int compareTo(Node o) {
            return Double.compare(f, o.f);
        }
    }

    private static double h(int x, int y, int z, int[] t) {
        // Weighted distance estimate in which height counts 1.5 times; 10 blocks away horizontally
        // and 2 up gives 1.6 * (10 + 3) = 20.8.
        return WEIGHT * (Math.abs(x - t[0]) + Math.abs(z - t[2]) + 1.5 * Math.abs(y - t[1]));
    }

    // Up to five attempts: wire cells that touch an unrelated part of the same line are banned
    // and the route is planned again.
    static Result planDust(Grid grid, int[] start, int[] end) {
        Set<Long> banned = new HashSet<>();
        Result result = null;
        // Retries keep earlier bans, so the banned set only grows, and a failed or cancelled
        // attempt returns at once. After five attempts the last route is returned even if it still
        // touches itself.
        for (int attempt = 0; attempt < 5; attempt++) {
            result = planDustOnce(grid, start, end, banned);
            if (result.error() != null || grid.cancelled()) {
                return result;
            }
            Set<Long> conflicts = selfAdjacent(result.placements());
            if (conflicts.isEmpty()) {
                return result;
            }
            banned.addAll(conflicts);
        }
        return result;
    }

    // Wire cells with a horizontal neighbour (same level, one up or one down) that is wire more
    // than two steps away along the line.
    private static Set<Long> selfAdjacent(List<Placement> placements) {
        // Positions count every placement, supports and repeaters included, so the gap compared
        // below is a distance in list positions.
        Map<Long, Integer> order = new HashMap<>();
        int i = 0;
        for (Placement p : placements) {
            if (RmWorld.id(p.state()).equals("minecraft:redstone_wire")) {
                order.put(key(p.x(), p.y(), p.z()), i);
            }
            i++;
        }
        Set<Long> conflicts = new HashSet<>();
        for (Placement p : placements) {
            Integer self = order.get(key(p.x(), p.y(), p.z()));
            if (self == null) {
                continue;
            }
            for (int[] d : HORIZONTAL) {
                for (int dy = -1; dy <= 1; dy++) {
                    Integer other = order.get(key(p.x() + d[0], p.y() + dy, p.z() + d[2]));
                    // If wire at positions 10 and 30 lies side by side, each finds the other and
                    // both cells are marked.
                    if (other != null && Math.abs(other - self) > 2) {
                        conflicts.add(key(p.x(), p.y(), p.z()));
                    }
                }
            }
        }
        return conflicts;
    }

    private static Result planDustOnce(Grid grid, int[] start, int[] end, Set<Long> banned) {
        // s and e are the cells in front of the clicked faces, where the first and last wire go.
        int[] so = RmWorld.faceOffset(start[3]);
        int[] eo = RmWorld.faceOffset(end[3]);
        int[] s = {start[0] + so[0], start[1] + so[1], start[2] + so[2]};
        int[] e = {end[0] + eo[0], end[1] + eo[1], end[2] + eo[2]};
        if (end[3] == 0) {
            return Result.fail("Dust can't power a block from below - click the top or a side of the target");
        }
        if (!grid.placeable(s[0], s[1], s[2]) || !grid.placeable(e[0], e[1], e[2])) {
            return Result.fail("The start or end spot is blocked");
        }
        // Side targets must be reached moving towards their face.
        int requiredDir = -1;
        // A side face must be entered moving into it; an end offset of +x requires the last move
        // to be index 2, the -x step.
        if (end[3] >= 2) {
            for (int i = 0; i < 4; i++) {
                if (HORIZONTAL[i][0] == -eo[0] && HORIZONTAL[i][2] == -eo[2]) {
                    requiredDir = i;
                }
            }
        }
        // The clicked blocks themselves may not hold wire, but they can serve as the block under
        // wire.
        Set<Long> endpoints = Set.of(key(start[0], start[1], start[2]), key(end[0], end[1], end[2]));
        PriorityQueue<Node> open = new PriorityQueue<>();
        // Lowest cost seen per cell and heading, keyed by key * 5 + dir + 1, so the same cell
        // reached from different headings is tracked apart.
        Map<Long, Integer> best = new HashMap<>();
        open.add(new Node(s[0], s[1], s[2], -1, Move.START, 0, h(s[0], s[1], s[2], e), null));
        Node goal = null;
        while (!open.isEmpty() && grid.expansions < MAX_EXPANSIONS) {
            if (grid.cancelled()) {
                return Result.fail("cancelled");
            }
            Node n = open.poll();
            // The goal test runs when a node is polled, not when it is pushed, and it rejects
            // arrivals from the wrong heading for a side face.
            if (n.x == e[0] && n.y == e[1] && n.z == e[2]
                    && (requiredDir < 0 || n.dir == requiredDir)) {
                goal = n;
                break;
            }
            long stateKey = key(n.x, n.y, n.z) * 5 + (n.dir + 1);
            Integer seen = best.get(stateKey);
            // Duplicates are pushed instead of updated, so entries already reached as cheaply are
            // skipped here.
            if (seen != null && seen <= n.g) {
                continue;
            }
            best.put(stateKey, n.g);
            grid.step("Finding redstone route");
            for (int d = 0; d < 4; d++) {
                int nx = n.x + HORIZONTAL[d][0];
                int nz = n.z + HORIZONTAL[d][2];
                if (Math.abs(nx - s[0]) + Math.abs(nz - s[2]) > MAX_DISTANCE + 32) {
                    continue;
                }
                // A change of heading adds 1: flat moves cost 2 or 3, steps 3 or 4 and towers 13
                // or 14, before push() adds penalties.
                int turn = (n.dir >= 0 && n.dir != d) ? 1 : 0;
                if (dustOk(grid, nx, n.y, nz, endpoints, banned)) {
                    push(open, grid, nx, n.y, nz, d, Move.FLAT, n, 2 + turn, e, endpoints);
                }
                // Stepping up: nothing conductive may sit above the current wire.
                if (!grid.conductor(n.x, n.y + 1, n.z) && supportOk(grid, nx, n.y, nz)
                        && dustOk(grid, nx, n.y + 1, nz, endpoints, banned)) {
                    push(open, grid, nx, n.y + 1, nz, d, Move.UP, n, 3 + turn, e, endpoints);
                }
                // Stepping down needs the cell beside the current wire to be empty.
                if (grid.air(nx, n.y, nz) && dustOk(grid, nx, n.y - 1, nz, endpoints, banned)) {
                    push(open, grid, nx, n.y - 1, nz, d, Move.DOWN, n, 3 + turn, e, endpoints);
                }
                // Torch towers climb five blocks when the end is at least four blocks higher.
                if (e[1] - n.y >= 4 && towerOk(grid, nx, n.y, nz)) {
                    // Lands at n.y + 5; from y 60 with the end at 64, the tower ends at 65.
                    push(open, grid, nx, n.y + 5, nz, d, Move.TOWER, n, 13 + turn, e, endpoints);
                }
            }
        }
        // An exhausted budget and an emptied queue give different hints.
        if (goal == null) {
            return Result.fail(grid.expansions >= MAX_EXPANSIONS
                    ? "No route within the search limit - try Go Through or a closer end"
                    : "No route found - try Go Through, or another start / end");
        }
        return buildDust(grid, start, goal, endpoints);
    }

    private static void push(PriorityQueue<Node> open, Grid grid, int x, int y, int z, int dir,
                             Move move, Node parent, int cost, int[] goal, Set<Long> endpoints) {
        // Each horizontal neighbour that is a protected block, other than a clicked block, adds
        // 25; a wire cell between two chests costs 50 more.
        int penalty = 0;
        // Keep away from existing redstone components and containers.
        for (int[] h : HORIZONTAL) {
            if (protectedBlock(grid.id(x + h[0], y, z + h[2]))
                    && !endpoints.contains(key(x + h[0], y, z + h[2]))) {
                penalty += 25;
            }
        }
        open.add(new Node(x, y, z, dir, move, parent.g + cost + penalty, h(x, y, z, goal), parent));
    }

    private static boolean supportOk(Grid grid, int x, int y, int z) {
        // A cell can hold up wire if it already conducts or if the planner may fill it.
        return grid.conductor(x, y, z) || grid.placeable(x, y, z);
    }

    private static boolean dustOk(Grid grid, int x, int y, int z, Set<Long> endpoints, Set<Long> banned) {
        long k = key(x, y, z);
        // Wire needs a cell that is not banned, is placeable and is not a clicked block, with
        // something usable or a clicked block beneath it.
        return !banned.contains(k)
                && grid.placeable(x, y, z) && !endpoints.contains(k)
                && (supportOk(grid, x, y - 1, z) || endpoints.contains(key(x, y - 1, z)));
    }

    private static boolean towerOk(Grid grid, int x, int y, int z) {
        // Checks six cells from y to y + 5 in the column: the five tower blocks and the wire on
        // top.
        for (int dy = 0; dy <= 5; dy++) {
            if (!grid.placeable(x, y + dy, z)) {
                return false;
            }
        }
        return true;
    }

    private static Result buildDust(Grid grid, int[] start, Node goal, Set<Long> endpoints) {
        List<Node> path = new ArrayList<>();
        // Walks parent links from the goal and prepends each node, so path runs from the start
        // cell to the goal.
        for (Node n = goal; n != null; n = n.parent) {
            path.add(0, n);
        }
        // Repeaters go on straight flat stretches, at least every 15 blocks of wire.
        String supportId = supportBlock(grid, start);
        Object support = RmWorld.parse(supportId, Map.of());
        Object dust = RmWorld.parse("minecraft:redstone_wire", Map.of());
        Object torch = RmWorld.parse("minecraft:redstone_torch", Map.of());
        Map<Long, Placement> out = new LinkedHashMap<>();
        Set<Long> repeaters = new HashSet<>();
        RmSettings.Data s = RmSettings.get();
        // run counts path nodes since the last repeater or tower. A repeater goes on a flat node
        // followed by a flat move in the same heading; if no such spot appears at run 14 or 15,
        // the node at run 16 fails the plan.
        int run = 0;
        boolean placedDelay = false;
        for (int i = 0; i < path.size(); i++) {
            Node n = path.get(i);
            if (n.move == Move.TOWER) {
                run = 0;
            }
            run++;
            boolean straight = i > 0 && i + 1 < path.size()
                    && n.move == Move.FLAT && path.get(i + 1).move == Move.FLAT
                    && path.get(i + 1).dir == n.dir;
            // In delay mode the first straight node after the start also gets a repeater, so even
            // a short line gains a delay.
            boolean want = run >= 14 || (s.delayMode && !placedDelay && i >= 1);
            if (straight && want) {
                repeaters.add(key(n.x, n.y, n.z));
                run = 0;
                placedDelay = true;
            }
            if (run > 15) {
                return Result.fail("This line needs a repeater but has no straight 3-block stretch - try another route");
            }
        }
        int repeaterCount = 0;
        int torchCount = 0;
        for (Node n : path) {
            if (n.move == Move.TOWER) {
                // Tower: support blocks alternating with torches, starting at the previous level.
                int y0 = n.parent.y;
                // The tower stands on the parent's level: supports at y0, y0 + 2 and y0 + 4, and
                // torches at y0 + 1 and y0 + 3. The node's own wire goes at y0 + 5, and because y0
                // + 4 is already in out, no extra support is added under it.
                put(out, n.x, y0, n.z, support, 0);
                put(out, n.x, y0 + 1, n.z, torch, 1);
                put(out, n.x, y0 + 2, n.z, support, 0);
                put(out, n.x, y0 + 3, n.z, torch, 1);
                put(out, n.x, y0 + 4, n.z, support, 0);
                torchCount += 2;
            }
            // A support is added under any replaceable non-conducting cell that isn't already
            // claimed and isn't a clicked start or end block. Existing conductors are left to carry the wire.
            if (!grid.conductor(n.x, n.y - 1, n.z) && grid.placeable(n.x, n.y - 1, n.z)
                    && !endpoints.contains(key(n.x, n.y - 1, n.z))
                    && !out.containsKey(key(n.x, n.y - 1, n.z))) {
                put(out, n.x, n.y - 1, n.z, support, 0);
            }
            if (repeaters.contains(key(n.x, n.y, n.z))) {
                // The repeater's facing points back against the direction of travel.
                int[] back = {-HORIZONTAL[n.dir][0], -HORIZONTAL[n.dir][2]};
                // Maps the reversed heading to a facing; travelling east (index 3) gives back x =
                // -1 and facing west.
                String facing = back[0] == 1 ? "east" : back[0] == -1 ? "west"
                        : back[1] == 1 ? "south" : "north";
                // Every repeater gets the same delay: the configured ticks clamped to 1..4 in
                // delay mode, otherwise 1.
                int delay = s.delayMode ? Math.max(1, Math.min(4, s.delayTicks)) : 1;
                put(out, n.x, n.y, n.z, RmWorld.parse("minecraft:repeater",
                        Map.of("facing", facing, "delay", String.valueOf(delay))), 1);
                repeaterCount++;
            } else {
                // Order 2 keeps the dust from being replaced by a support or torch later put at
                // the same cell.
                put(out, n.x, n.y, n.z, dust, 2);
            }
        }
        // The block count is path nodes, not placements, so supports and tower blocks aren't
        // counted.
        return new Result(new ArrayList<>(out.values()), "Redstone: " + path.size() + " blocks, "
                + repeaterCount + " repeater" + (repeaterCount == 1 ? "" : "s")
                + (torchCount > 0 ? ", " + torchCount + " tower torches" : "")
                + " on " + supportId.replace("minecraft:", "").replace('_', ' '), null);
    }

    private static String supportBlock(Grid grid, int[] start) {
        // A configured block other than "auto" is used as is. Otherwise the clicked start block
        // and then the block under it are tried, taking the first conductor that isn't protected,
        // a lamp, a target or a note block, with smooth stone as the fallback.
        String chosen = RmSettings.get().wireBlock;
        if (chosen != null && !chosen.equals("auto")) {
            return chosen;
        }
        for (int dy : new int[] {0, -1}) {
            String id = grid.id(start[0], start[1] + dy, start[2]);
            if (!grid.conductor(start[0], start[1] + dy, start[2])) {
                continue;
            }
            if (protectedBlock(id) || id.contains("lamp") || id.contains("target")
                    || id.contains("note_block")) {
                continue;
            }
            return id;
        }
        return "minecraft:smooth_stone";
    }

    static void put(Map<Long, Placement> out, int x, int y, int z, Object state, int order) {
        // On a clash the higher order is kept and an equal order overwrites; LinkedHashMap keeps
        // the first insertion position even when the value is replaced.
        long k = key(x, y, z);
        Placement existing = out.get(k);
        if (existing == null || existing.order() <= order) {
            out.put(k, new Placement(x, y, z, state, order));
        }
    }

    // Observer line planner. Each observer faces the previous one, so a pulse travels along the line.
    private static final int[][] ALL_DIRS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
    };

    static Result planObservers(Grid grid, int[] start, int[] end) {
        // Searches from the cell in front of the start face to beforeLast, two cells in front of
        // the end face, then appends last, the cell right in front, so the line enters the target
        // straight.
        int[] so = RmWorld.faceOffset(start[3]);
        int[] eo = RmWorld.faceOffset(end[3]);
        int[] s = {start[0] + so[0], start[1] + so[1], start[2] + so[2]};
        int[] last = {end[0] + eo[0], end[1] + eo[1], end[2] + eo[2]};
        int[] beforeLast = {end[0] + 2 * eo[0], end[1] + 2 * eo[1], end[2] + 2 * eo[2]};
        if (!grid.placeable(s[0], s[1], s[2]) || !grid.placeable(last[0], last[1], last[2])
                || !grid.placeable(beforeLast[0], beforeLast[1], beforeLast[2])) {
            return Result.fail("The start or end spot is blocked (observers need two free blocks in front of the target)");
        }
        // The last cell and both clicked blocks are kept out of the search; the last cell is appended afterwards.
        Set<Long> reserved = Set.of(key(last[0], last[1], last[2]),
                key(start[0], start[1], start[2]), key(end[0], end[1], end[2]));
        PriorityQueue<Node> open = new PriorityQueue<>();
        Map<Long, Integer> best = new HashMap<>();
        open.add(new Node(s[0], s[1], s[2], -1, Move.START, 0, h(s[0], s[1], s[2], beforeLast), null));
        Node goal = null;
        while (!open.isEmpty() && grid.expansions < MAX_EXPANSIONS) {
            if (grid.cancelled()) {
                return Result.fail("cancelled");
            }
            Node n = open.poll();
            if (n.x == beforeLast[0] && n.y == beforeLast[1] && n.z == beforeLast[2]) {
                goal = n;
                break;
            }
            // best is keyed by cell alone, so a cell reached cheaply from one heading hides
            // costlier entries from any other heading.
            long k = key(n.x, n.y, n.z);
            Integer seen = best.get(k);
            if (seen != null && seen <= n.g) {
                continue;
            }
            best.put(k, n.g);
            grid.step("Finding observer route");
            for (int d = 0; d < 6; d++) {
                int nx = n.x + ALL_DIRS[d][0];
                int ny = n.y + ALL_DIRS[d][1];
                int nz = n.z + ALL_DIRS[d][2];
                if (reserved.contains(key(nx, ny, nz)) || !grid.placeable(nx, ny, nz)) {
                    continue;
                }
                // Each move costs 1, plus 1 when the heading changes.
                int g = n.g + 1 + ((n.dir >= 0 && n.dir != d) ? 1 : 0);
                open.add(new Node(nx, ny, nz, d, Move.FLAT, g, h(nx, ny, nz, beforeLast), n));
            }
        }
        if (goal == null) {
            return Result.fail("No observer route found - try Go Through or a closer end");
        }
        List<int[]> cells = new ArrayList<>();
        for (Node n = goal; n != null; n = n.parent) {
            cells.add(0, new int[] {n.x, n.y, n.z});
        }
        cells.add(last);
        Map<Long, Placement> out = new LinkedHashMap<>();
        // The first observer faces the clicked start block, and each later one faces the cell
        // before it.
        int[] previous = {start[0], start[1], start[2]};
        for (int[] c : cells) {
            put(out, c[0], c[1], c[2], RmWorld.parse("minecraft:observer",
                    Map.of("facing", faceTowards(c, previous))), 1);
            previous = c;
        }
        // The reported delay counts two ticks per observer.
        return new Result(new ArrayList<>(out.values()), "Observer line: " + cells.size()
                + " observers (" + (cells.size() * 2) + " ticks)", null);
    }

    // Vertical difference wins over east/west, which wins over north/south.
    static String faceTowards(int[] from, int[] to) {
        // Only signs matter; (0, 0, 0) to (1, 1, 0) gives "up", and equal positions fall through
        // to "north".
        int dx = Integer.signum(to[0] - from[0]);
        int dy = Integer.signum(to[1] - from[1]);
        int dz = Integer.signum(to[2] - from[2]);
        if (dy > 0) {
            return "up";
        }
        if (dy < 0) {
            return "down";
        }
        if (dx > 0) {
            return "east";
        }
        if (dx < 0) {
            return "west";
        }
        return dz > 0 ? "south" : "north";
    }
}
