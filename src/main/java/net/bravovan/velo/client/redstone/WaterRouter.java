/*
 * Plans a water channel from the block beside a start face to a target, then turns the chosen path
 * into block placements and a summary. `plan` builds a set of landing cells when a stream lies
 * next to the target, picks a style from nearby water and the settings, and runs an A* search
 * whose nodes are flat steps, elevator columns or drops. `build` walks the parent chain of the
 * goal node and lays floors, water sources, separators, soul sand elevators, cleared drop shafts
 * and finally walls around the stream. `build` adds soul sand cells to `g.overrides`, and `floor`
 * reads that set when it decides whether to place a floor.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * A 3D A* water router. From the start it lays flat runs, drops down shafts, or climbs soul sand
 * elevators (a source column capped by a wall block) to the target -- or onto a nearby stream when
 * {@code joining}. Flat runs get a new source or a separator every few blocks, and every open side
 * of the stream is closed with a wall block.
 */
final class WaterRouter {
    /**
     * Block ids for the floor under the channel, the walls closing its sides, and the separator
     * placed where a flat run ends.
     */
    private record Style(String floor, String wall, String separator) {}

    /**
     * dir indexes DIRS, or is -1 for the start node; vert is the climb height when positive, the
     * drop depth when negative, and 0 for a flat step. Ordering uses f alone, and f is set only in
     * add.
     */
    private record Node(int x, int y, int z, int dir, int vert, int g, double f, Node parent)
            implements Comparable<Node> {
        public int compareTo(Node o) { return Double.compare(f, o.f); }
    }

    /** Heights the search tries for elevators and drops, smallest first. */
    private static final int[] CLIMBS = {1, 2, 3, 4, 5, 6, 8, 10, 12, 16, 20, 24, 32, 48, 64};

    /**
     * Opposite directions sit in pairs (0/1 on z, 2/3 on x), so d ^ 1 is the reverse of d, and
     * FACES follows the same order.
     */
    private static final int[][] DIRS = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    private static final String[] FACES = {"north", "south", "west", "east"};

    private static int opp(int d) { return d ^ 1; }

    /**
     * start and target hold x, y, z and a face index; the route begins in the cell next to the
     * start block on that face.
     */
    static Wiring.Result plan(Wiring.Grid g, int[] start, int[] target) {
        int[] so = RmWorld.faceOffset(start[3]);
        int[] s = {start[0] + so[0], start[1] + so[1], start[2] + so[2]};
        if (!g.placeable(s[0], s[1], s[2])) return Wiring.Result.fail("The start spot is blocked");

        // When any landing cell exists, reaching any one of them ends the search, and e is then
        // only used by the heuristic and the elevator height test.
        Set<Long> joins = joinCells(g, target);
        boolean joining = !joins.isEmpty();
        int[] eo = RmWorld.faceOffset(target[3]);
        int[] e = joining ? new int[]{target[0], target[1], target[2]}
                : new int[]{target[0] + eo[0], target[1] + eo[1], target[2] + eo[2]};
        if (!joining && !g.placeable(e[0], e[1], e[2]))
            return Wiring.Result.fail("The end spot is blocked");

        Style style = style(g, s, target);
        PriorityQueue<Node> open = new PriorityQueue<>();
        Map<Long, Integer> best = new HashMap<>();
        open.add(new Node(s[0], s[1], s[2], -1, 0, 0, h(s, e), null));
        Node goal = null;
        // The search stops once g.expansions reaches 1,500,000, and the failure message below
        // tests the same bound to tell a cut-off search from an exhausted one.
        while (!open.isEmpty() && g.expansions < 1_500_000) {
            if (g.cancelled()) return Wiring.Result.fail("cancelled");
            Node n = open.poll();
            long nk = Wiring.key(n.x, n.y, n.z);
            // The goal test runs when a node is polled, not when it is queued, so the first
            // matching node taken from the queue wins.
            boolean reached = joining ? joins.contains(nk) : (n.x == e[0] && n.y == e[1] && n.z == e[2]);
            if (reached) { goal = n; break; }
            // The state key joins the cell with the arrival direction: dir + 1 is 0..4, so key k
            // reached heading west (dir 2) becomes k * 6 + 3. A state already expanded with an
            // equal or lower g is skipped.
            long stk = nk * 6 + (n.dir + 1);
            Integer prev = best.get(stk);
            if (prev != null && prev <= n.g) continue;
            best.put(stk, n.g);
            g.step("Finding water route");

            for (int d = 0; d < 4; d++) {
                // Stepping straight back onto the cell just left is never tried.
                if (n.dir >= 0 && opp(d) == n.dir) continue;
                int nx = n.x + DIRS[d][0], nz = n.z + DIRS[d][2];
                // Keeps the horizontal Manhattan distance from the start cell within 2032 blocks.
                if (Math.abs(nx - s[0]) + Math.abs(nz - s[2]) > 127 * 16) continue;
                // A straight step costs 1 and a step that changes direction costs 3.
                int turn = (n.dir >= 0 && n.dir != d) ? 2 : 0;
                // Landing cells are accepted even when they are not placeable, since they may
                // already hold a block that is neither protected nor water.
                boolean flat = joining && joins.contains(Wiring.key(nx, n.y, nz));
                if ((flat || channelOk(g, nx, n.y, nz)) && floorOk(g, nx, n.y - 1, nz))
                    add(open, new Node(nx, n.y, nz, d, 0, n.g + 1 + turn, 0, n), e);
                // Vertical moves only follow a flat step, so they never start at the start cell
                // and never directly follow another climb or drop.
                if (n.parent != null && n.vert == 0) {
                    for (int up : CLIMBS) {                       // elevator column
                        int top = n.y + up;
                        // A taller column needs every cell a shorter one needs, including the
                        // shorter one's cap cell, so the first failing height ends the scan.
                        if (!columnOk(g, nx, n.y, top, nz)) break;
                        // Tops within 2 blocks of the end height, other than the exact height, are
                        // skipped when the next cell ahead is not air; with the end at y 70 and
                        // that cell solid, a climb to 69 is dropped while a climb to 70 stays.
                        if (top != e[1] && Math.abs(top - e[1]) <= 2
                                && !g.air(nx + DIRS[d][0], top, nz + DIRS[d][2])) continue;
                        // A straight climb of 3 adds 4 + 3 = 7 to g.
                        add(open, new Node(nx, top, nz, d, up, n.g + 4 + up + turn, 0, n), e);
                    }
                    for (int dn : CLIMBS) {                       // drop to a lower level
                        int tb = n.y - dn;
                        if (!shaftOk(g, nx, tb, n.y, nz)) break;
                        // A straight drop of 5 adds 3 + 5 = 8 to g.
                        add(open, new Node(nx, tb, nz, d, -dn, n.g + 3 + dn + turn, 0, n), e);
                    }
                }
            }
        }
        if (goal == null) return Wiring.Result.fail(g.expansions >= 1_500_000
                ? "No water route within the search limit - try Go Through" : "No water route found - try Go Through or another end");
        return build(g, start, target, goal, joining, style);
    }

    /**
     * The f carried by n is ignored; f is recomputed here as g plus the heuristic.
     */
    private static void add(PriorityQueue<Node> open, Node n, int[] e) {
        open.add(new Node(n.x, n.y, n.z, n.dir, n.vert, n.g, n.g + h(new int[]{n.x, n.y, n.z}, e), n.parent));
    }

    /**
     * 1.6 times the 3D Manhattan distance: a cell 10, 2 and 5 blocks away scores 27.2. The weight
     * above 1 pushes the search toward the end, so the route found need not be the cheapest.
     */
    private static double h(int[] p, int[] e) {
        return 1.6 * (Math.abs(p[0] - e[0]) + Math.abs(p[2] - e[2]) + Math.abs(p[1] - e[1]));
    }

    private static boolean channelOk(Wiring.Grid g, int x, int y, int z) {
        return g.placeable(x, y, z);
    }

    private static boolean floorOk(Wiring.Grid g, int x, int y, int z) {
        return !Wiring.protectedBlock(g.id(x, y, z));
    }

    /**
     * bot is the height of the cell the climb leaves, so bot - 1 is where the soul sand goes;
     * every cell from bot to top must be placeable, and the cap cell above must be placeable or a
     * conductor.
     */
    private static boolean columnOk(Wiring.Grid g, int x, int bot, int top, int z) {
        if (!floorOk(g, x, bot - 1, z)) return false;
        for (int y = bot; y <= top; y++) if (!g.placeable(x, y, z)) return false;
        return g.placeable(x, top + 1, z) || g.conductor(x, top + 1, z);   // room for the cap above the column
    }

    /** A clear shaft over a usable floor. */
    private static boolean shaftOk(Wiring.Grid g, int x, int bot, int top, int z) {
        if (!floorOk(g, x, bot - 1, z)) return false;
        for (int y = bot; y <= top; y++) if (!g.placeable(x, y, z)) return false;
        return true;
    }

    // ------------------------------------------------------------------ joining

    /** Cells beside or above the flowing part of a stream found within one block of the target. */
    private static Set<Long> joinCells(Wiring.Grid g, int[] target) {
        // Scans the 3x3x3 box around the target in dx, dy, dz order and seeds from the first water
        // cell found.
        int[] seed = null;
        for (int dx = -1; dx <= 1 && seed == null; dx++)
            for (int dy = -1; dy <= 1 && seed == null; dy++)
                for (int dz = -1; dz <= 1 && seed == null; dz++)
                    if (g.water(target[0] + dx, target[1] + dy, target[2] + dz))
                        seed = new int[]{target[0] + dx, target[1] + dy, target[2] + dz};
        Set<Long> out = new HashSet<>();
        if (seed == null) return out;
        Set<Long> cells = new HashSet<>();
        ArrayDeque<int[]> q = new ArrayDeque<>();
        q.add(seed); cells.add(Wiring.key(seed[0], seed[1], seed[2]));
        // Floods horizontally at the seed's height only, and stops growing once the set holds at
        // least 3000 cells.
        while (!q.isEmpty() && cells.size() < 3000) {
            int[] c = q.poll();
            for (int[] d : DIRS) {
                int x = c[0] + d[0], z = c[2] + d[2];
                long k = Wiring.key(x, c[1], z);
                if (!cells.contains(k) && g.water(x, c[1], z)) { cells.add(k); q.add(new int[]{x, c[1], z}); }
            }
        }
        for (long k : cells) {
            int[] c = ClockTracker.decode(k);
            String lv = RmWorld.prop(g.state(c[0], c[1], c[2]), "level");
            // Cells whose level is missing or "0" are skipped.
            if (lv == null || lv.equals("0")) continue;          // only flowing cells offer a landing
            for (int[] d : DIRS) {
                int x = c[0] + d[0], z = c[2] + d[2];
                // Only cells outside the stream that are neither protected nor water.
                if (!cells.contains(Wiring.key(x, c[1], z)) && !Wiring.protectedBlock(g.id(x, c[1], z))
                        && !g.water(x, c[1], z))
                    out.add(Wiring.key(x, c[1], z));
            }
            if (g.air(c[0], c[1] + 1, c[2])) out.add(Wiring.key(c[0], c[1] + 1, c[2]));   // drop in from above
        }
        return out;
    }

    // ------------------------------------------------------------------ style

    private static Style style(Wiring.Grid g, int[] near, int[] end) {
        // A setting other than "auto" overrides the sampled block for that role.
        RmSettings.Data s = RmSettings.get();
        Map<String, Integer> floors = new HashMap<>(), walls = new HashMap<>(), seps = new HashMap<>();
        // Samples a 13x13x7 box around both points. Each water cell counts the block below it as a
        // floor candidate, and each horizontal neighbour as a separator if its id matches a sign,
        // rail, slab or trapdoor, or else as a wall if it is solid and not water.
        for (int[] c : new int[][]{near, end})
            for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = -3; y <= 3; y++) {
                int px = c[0] + x, py = c[1] + y, pz = c[2] + z;
                if (!g.water(px, py, pz)) continue;
                floors.merge(g.id(px, py - 1, pz), 1, Integer::sum);
                for (int[] d : DIRS) {
                    String id = g.id(px + d[0], py, pz + d[2]);
                    if (id.contains("sign") || id.contains("rail") || id.contains("slab") || id.contains("trapdoor"))
                        seps.merge(id, 1, Integer::sum);
                    else if (!id.contains("water") && !RmWorld.replaceable(g.state(px + d[0], py, pz + d[2])))
                        walls.merge(id, 1, Integer::sum);
                }
            }
        // The sampled floor must contain "ice", or blue ice is used; walls fall back to glass and
        // separators to an oak wall sign.
        String floor = !"auto".equals(s.waterFloor) ? s.waterFloor : top(floors, "minecraft:blue_ice", "ice");
        String wall = !"auto".equals(s.waterWall) ? s.waterWall : top(walls, "minecraft:glass", null);
        String sep = !"auto".equals(s.waterSeparator) ? s.waterSeparator : top(seps, "minecraft:oak_wall_sign", null);
        return new Style(floor, wall, sep);
    }

    /**
     * Returns the most frequent key containing require, or fallback when none qualifies. A tie
     * keeps whichever key the HashMap yields first.
     */
    private static String top(Map<String, Integer> m, String fallback, String require) {
        String best = null; int bc = 0;
        for (var en : m.entrySet()) {
            if (require != null && !en.getKey().contains(require)) continue;
            if (en.getValue() > bc) { best = en.getKey(); bc = en.getValue(); }
        }
        return best != null ? best : fallback;
    }

    // ------------------------------------------------------------------ build

    private static Wiring.Result build(Wiring.Grid g, int[] start, int[] target, Node goal, boolean joining, Style st) {
        List<Node> path = new ArrayList<>();
        // Prepending while walking parents orders the path from the start cell to the goal.
        for (Node n = goal; n != null; n = n.parent) path.add(0, n);

        Object floorState = RmWorld.parse(st.floor, Map.of());
        Object wallState = RmWorld.parse(st.wall, Map.of());
        Object water = RmWorld.parse("minecraft:water", Map.of());
        Object air = RmWorld.parse("minecraft:air", Map.of());
        Object soul = RmWorld.parse("minecraft:soul_sand", Map.of());
        if (floorState == null || wallState == null)
            return Wiring.Result.fail("Unknown floor / wall block");

        Map<Long, Wiring.Placement> out = new LinkedHashMap<>();
        Set<Long> stream = new HashSet<>();
        Set<Long> keep = new HashSet<>();
        // The start and target blocks are never floored or walled.
        keep.add(Wiring.key(start[0], start[1], start[2]));
        keep.add(Wiring.key(target[0], target[1], target[2]));
        for (Node n : path) {
            stream.add(Wiring.key(n.x, n.y, n.z));
            // For a climb or drop, every cell between the parent's height and the node's height
            // joins the stream, so walls also close the sides of the column.
            if (n.vert != 0) {                                  // the whole pillar is stream / tunnel too
                int lo = Math.min(n.y, n.parent.y), hi = Math.max(n.y, n.parent.y);
                for (int y = lo; y <= hi; y++) stream.add(Wiring.key(n.x, y, n.z));
            }
        }

        // run counts cells since the last source. From the source at index 0 (run 1), cells 1 to 7
        // are cleared and run reaches 8, cell 8 gets a separator and run resets to 0, and cell 9
        // gets a new source.
        int run = 0, separators = 0, elevators = 0;
        int drops = 0;
        for (int i = 0; i < path.size(); i++) {
            Node n = path.get(i);
            boolean last = (i == path.size() - 1);
            Node next = last ? null : path.get(i + 1);
            // The start node has no direction, so it borrows the next node's, or 0 on a one-cell
            // path.
            int dir = n.dir >= 0 ? n.dir : (next != null ? next.dir : 0);

            if (n.vert > 0) {           // elevator: soul sand, a source column and a wall cap
                Node prev = n.parent;
                Wiring.put(out, n.x, prev.y - 1, n.z, soul, 0);
                // Recording the soul sand cell in g.overrides lets floor() place over that cell
                // even when it is not air.
                g.overrides.add(Wiring.key(n.x, prev.y - 1, n.z));   // the soul sand cell may be replaced
                for (int y = prev.y; y <= n.y; y++)
                    Wiring.put(out, n.x, y, n.z, water, 3);
                Wiring.put(out, n.x, n.y + 1, n.z, wallState, 0);
                elevators++;
                // Setting run to 1 makes the cell after the column a cleared flow cell rather than
                // a new source.
                run = 1;
                continue;
            }

            if (n.vert < 0) {           // drop: clear the shaft, separator on top, source at the bottom
                Node prev = n.parent;
                // Clears the shaft between the upper cell and the new source, leaving both end
                // cells for the separator and the water.
                for (int y = n.y + 1; y < prev.y; y++) Wiring.put(out, n.x, y, n.z, air, 0);
                separator(out, g, st, n.x, prev.y, n.z, n.dir, stream);
                floor(out, g, n.x, n.y - 1, n.z, floorState);
                Wiring.put(out, n.x, n.y, n.z, water, 3);
                drops++; separators++; run = 1;
                continue;
            }

            // On the last cell directly above the target, the floor cell is the target itself and
            // stays untouched.
            boolean terminal = last && !joining && n.x == target[0] && n.y - 1 == target[1] && n.z == target[2];
            if (terminal || keep.contains(Wiring.key(n.x, n.y - 1, n.z)) || g.water(n.x, n.y - 1, n.z)) {
                // the target, the start / end blocks and existing water stay as they are
            } else floor(out, g, n.x, n.y - 1, n.z, floorState);

            // The cell before a climb always gets a separator, and a flat run that reaches 8 gets
            // one unless it is the last cell or a drop follows.
            boolean beforePillar = next != null && next.vert > 0;
            boolean beforeDrop = next != null && next.vert < 0;
            if (i == 0) { // the start cell holds the source
                Wiring.put(out, n.x, n.y, n.z, water, 3);
                run = 1;
            } else if (!beforePillar && (run < 8 || last || beforeDrop)) {
                if (run == 0) { Wiring.put(out, n.x, n.y, n.z, water, 3); run = 1; }
                else { if (!g.air(n.x, n.y, n.z) && !g.water(n.x, n.y, n.z)) Wiring.put(out, n.x, n.y, n.z, air, 0); run++; } // clear the cell for the flow
            } else { separator(out, g, st, n.x, n.y, n.z, dir, stream); separators++; run = 0; }
        }

        // Channel walls: close every open side of the stream
        for (long k : stream) {
            int[] c = ClockTracker.decode(k);
            for (int[] d : DIRS) {
                long nk = Wiring.key(c[0] + d[0], c[1], c[2] + d[2]);
                if (stream.contains(nk) || keep.contains(nk) || out.containsKey(nk)) continue;
                if (g.air(c[0] + d[0], c[1], c[2] + d[2])) Wiring.put(out, c[0] + d[0], c[1], c[2] + d[2], wallState, 0);
            }
        }

        // When not joining, the target is named as a container only if it was aimed at on face 1
        // and its id matches hopper, chest, barrel or shulker.
        String endDesc = joining ? "joins the stream"
                : (target[3] == 1 && (g.id(target[0], target[1], target[2]).contains("hopper")
                || g.id(target[0], target[1], target[2]).contains("chest")
                || g.id(target[0], target[1], target[2]).contains("barrel")
                || g.id(target[0], target[1], target[2]).contains("shulker"))
                ? "drops into the " + g.id(target[0], target[1], target[2]).replace("minecraft:", "").replace('_', ' ')
                : "ends at the target (aim at the top of a hopper / chest or at a stream to deliver)");
        String summary = "Water: " + path.size() + " blocks, " + separators + " separators"
                + (elevators > 0 ? ", " + elevators + " elevator" + (elevators > 1 ? "s" : "") : "")
                + (drops > 0 ? ", " + drops + " drop" + (drops > 1 ? "s" : "") : "")
                + " - " + endDesc;
        return new Wiring.Result(new ArrayList<>(out.values()), summary, null);
    }

    /**
     * A floor goes down only over air, when g.through is set, or on a cell listed in g.overrides.
     */
    private static void floor(Map<Long, Wiring.Placement> out, Wiring.Grid g, int x, int y, int z, Object floor) {
        if (g.air(x, y, z) || g.through || g.overrides.contains(Wiring.key(x, y, z))) Wiring.put(out, x, y, z, floor, 0);
    }

    /**
     * An unparsable separator id falls back to an oak wall sign. A wall sign is attached to the
     * first side across the flow that is not stream and faces away from it: flowing north (dir 0),
     * a free west side gives facing "east".
     */
    private static void separator(Map<Long, Wiring.Placement> out, Wiring.Grid g, Style st, int x, int y, int z,
                                  int dir, Set<Long> stream) {
        String id = st.separator;
        Object state = RmWorld.parse(id, Map.of());
        if (state == null) { state = RmWorld.parse("minecraft:oak_wall_sign", Map.of()); id = "minecraft:oak_wall_sign"; }
        if (id.contains("wall_sign") || id.contains("wall_hanging")) {
            int perp = dir < 2 ? 2 : 0;
            for (int d : new int[]{perp, perp + 1}) {
                int bx = x + DIRS[d][0], bz = z + DIRS[d][2];
                if (stream.contains(Wiring.key(bx, y, bz))) continue;
                state = RmWorld.with(state, "facing", FACES[d ^ 1]);
                break;
            }
        }
        // The separator is placed dry, with waterlogged set to false.
        state = RmWorld.with(state, "waterlogged", "false");
        Wiring.put(out, x, y, z, state, 1);
    }
}
