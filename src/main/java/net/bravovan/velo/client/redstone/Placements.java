package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.bravovan.velo.client.pvp.PvpCompat;

/** Placed clips: each placement carries a world origin + view transform and can be locked in place.
 * The first unlocked placement follows the block the player looks at; later placements win overlaps. */
public final class Placements {
    public enum LayerMode {ALL, SINGLE, RANGE}

    public static final class Placement {
        public final String name;
        public final Clip clip;
        public int rotation;
        public boolean mirror;
        public int x;
        public int y;
        public int z;
        public boolean visible = true;
        public boolean locked;
        public boolean outlineOnly;
        /* Layer filter along one local axis: y = build bottom-up, x/z = layer out sideways. */
        public LayerMode layerMode = LayerMode.ALL;
        public char axis = 'y';
        public int layer, layerTo;
        /* Cached transformed view, rebuilt when rotation/mirror change. */
        private Clip view;
        private int viewRotation = -1;
        private boolean viewMirror;

        Placement(String name, Clip clip) {
            this.name = name;
            this.clip = clip;
        }

        /**
         * The cache is rebuilt only when rotation or mirror change; -1 as the starting rotation
         * forces the first build.
         */
        public synchronized Clip view() {
            if (view == null || viewRotation != rotation || viewMirror != mirror) {
                view = clip.transformed(rotation, mirror);
                viewRotation = rotation;
                viewMirror = mirror;
            }
            return view;
        }

        public int layerCount() {
            Clip v = view();
            return axis == 'x' ? v.sx : axis == 'z' ? v.sz : v.sy;
        }

        /** Whether transformed-local (lx,ly,lz) passes the layer filter. */
        public boolean shows(int lx, int ly, int lz) {
            if (layerMode == LayerMode.ALL) return true;
            int v = axis == 'x' ? lx : axis == 'z' ? lz : ly;
            // In RANGE mode the bounds may be given in either order, and the filter is inclusive
            // at both ends.
            int lo = layerMode == LayerMode.SINGLE ? layer : Math.min(layer, layerTo);
            int hi = layerMode == LayerMode.SINGLE ? layer : Math.max(layer, layerTo);
            return v >= lo && v <= hi;
        }

        public void moveToFeet() {
            int[] p = RmWorld.playerBlock();
            if (p != null) {
                x = p[0];
                y = p[1];
                z = p[2];
                locked = true;
            }
        }

        /** The axis value at the player's feet - the default single layer for the current floor. */
        public int layerAtFeet() {
            int[] p = RmWorld.playerBlock();
            if (p == null) return layer;
            int value = axis == 'x' ? p[0] - x : axis == 'z' ? p[2] - z : p[1] - y;
            // The result is clamped to 0 through layerCount - 1, so standing outside the clip
            // picks the nearest edge layer.
            return Math.max(0, Math.min(layerCount() - 1, value));
        }
    }

    private static final List<Placement> PLACEMENTS = new ArrayList<>();
    private static Placement selected;

    /** State whose item was last picked by pickLooked(). */
    static Object lastPicked;

    private Placements() {
    }

    public static synchronized List<Placement> all() { return List.copyOf(PLACEMENTS); }

    public static Placement selected() { return selected; }

    public static void select(Placement p) { selected = p; }

    /** First unlocked placement = the one that follows the look target. */
    public static synchronized Placement following() {
        for (Placement p : PLACEMENTS) if (!p.locked) return p;
        return null;
    }

    public static synchronized Placement add(String name, Clip clip) {
        // Adding drops every unlocked placement, so that at most one follows the look target at
        // any time.
        PLACEMENTS.removeIf(p -> !p.locked);
        Placement p = new Placement(name, clip);
        PLACEMENTS.add(p);
        selected = p;
        return p;
    }

    public static synchronized void remove(Placement p) {
        PLACEMENTS.remove(p);
        // When the selected placement goes, selection passes to the newest remaining one, or null.
        if (selected == p) selected = PLACEMENTS.isEmpty() ? null : PLACEMENTS.getLast();
    }

    public static synchronized void clear() {
        PLACEMENTS.clear();
        selected = null;
    }

    public static void tick() {
        Placement p = following();
        if (p == null) return;
        int[] look = RmWorld.lookedBlock(128);
        if (look == null) return;
        Clip v = p.view();
        int[] d = RmWorld.faceOffset(look[3]);
        // The clip is centred on x and z against the block next to the looked face; for face 0 it
        // is hung below the looked block by its full height.
        p.x = look[0] + d[0] - v.sx / 2;
        p.y = look[3] == 0 ? look[1] - v.sy : look[1] + d[1];
        p.z = look[2] + d[2] - v.sz / 2;
    }

    /** State a visible clip places here, or null. Later placements win overlaps. */
    public static synchronized Object stateAt(int x, int y, int z) {
        // Iterating from newest to oldest lets later placements win overlaps; air in a clip lets
        // older placements show through.
        for (int i = PLACEMENTS.size() - 1; i >= 0; i--) {
            Placement p = PLACEMENTS.get(i);
            if (!p.visible || p.outlineOnly) continue;
            Clip v = p.view();
            int lx = x - p.x, ly = y - p.y, lz = z - p.z;
            if (lx < 0 || ly < 0 || lz < 0 || lx >= v.sx || ly >= v.sy || lz >= v.sz) continue;
            if (!p.shows(lx, ly, lz)) continue;
            Object state = v.states[v.index(lx, ly, lz)];
            if (!RmWorld.isAir(state)) return state;
        }
        return null;
    }

    /** Walks the look ray and picks the item for the first clip block that differs from the world.
     * Returns whether such a target was found; the walk stops at the first solid world block. */
    public static boolean pickLooked() {
        lastPicked = null;
        class_1309 player = PvpCompat.localPlayer();
        Object level = RmWorld.clientLevel();
        if (player == null || level == null || PLACEMENTS.isEmpty()) return false;
        double[] eye = RmWorld.eyeAndLook();
        if (eye == null) return false;
        // The ray is stepped in 0.05-block increments up to 8 blocks, so a thin diagonal corner
        // can be skipped.
        for (double t = 0; t < 8.0; t += 0.05) {
            int x = (int) Math.floor(eye[0] + eye[3] * t);
            int y = (int) Math.floor(eye[1] + eye[4] * t);
            int z = (int) Math.floor(eye[2] + eye[5] * t);
            Object state = stateAt(x, y, z);
            Object world = RmWorld.state(level, x, y, z);
            String fluid = RmRender.fluid(state);
            // A clip fluid is ignored when fluids are hidden, or when the world already has the
            // same fluid and has a source wherever the clip wants one.
            if (fluid != null && (!RmSettings.get().showFluids || (fluid.equals(RmRender.fluid(world))
                    && (!RmRender.source(state) || RmRender.source(world))))) {
                state = null; /* fluid hidden or already matching the world */
            } else if (fluid != null) {
                // Fluids are picked as their plain default state, without the clip's properties.
                state = RmWorld.parse("minecraft:" + fluid, Map.of());
            }
            if (state != null && world != state && !RmRender.sameFunction(state, world)) {
                if (RmWorld.pickItem(state)) {
                    lastPicked = state;
                    return true;
                }
                RmState.error("You don't have " + RmWorld.id(state).replace("minecraft:", "").replace('_', ' '));
                return true; /* the look target exists even though the item is missing */
            }
            if (!RmWorld.isAir(world) && RmRender.fluid(world) == null) return false; /* ray blocked by a solid world block */
        }
        return false;
    }

    /** Where the look target's function doesn't match the clip, as {wanted, worldState, x, y, z}.
     * wanted == null means there IS a block where the clip says air. Fluids follow the showFluids setting. */
    public static Object[] lookMismatch() {
        Object level = RmWorld.clientLevel();
        if (level == null || PLACEMENTS.isEmpty()) return null;
        double[] eye = RmWorld.eyeAndLook();
        if (eye == null) return null;
        boolean fluids = RmSettings.get().showFluids;
        for (double t = 0; t < 8.0; t += 0.05) {
            int x = (int) Math.floor(eye[0] + eye[3] * t);
            int y = (int) Math.floor(eye[1] + eye[4] * t);
            int z = (int) Math.floor(eye[2] + eye[5] * t);
            Object world = RmWorld.state(level, x, y, z);
            boolean inside = inPlacement(x, y, z);
            Object want = stateAt(x, y, z);
            if (want != null && RmRender.fluid(want) != null && !fluids) want = null;
            boolean worldSolid = !RmWorld.isAir(world) && RmRender.fluid(world) == null;
            if (want != null && world != want && !RmRender.sameFunction(want, world)
                    && (RmRender.fluid(want) == null || !RmRender.fluid(want).equals(RmRender.fluid(world))
                    || (RmRender.source(want) && !RmRender.source(world)))) {
                return new Object[]{want, world, x, y, z};
            }
            if (worldSolid) {
                // A solid block ends the walk; it is reported as unwanted only when it sits inside
                // a placement whose clip is air there.
                return inside && want == null ? new Object[]{null, world, x, y, z} : null;
            }
        }
        return null;
    }

    private static synchronized boolean inPlacement(int x, int y, int z) {
        for (Placement p : PLACEMENTS) {
            // Only locked, visible, solid-drawn placements count as occupying space, so a
            // following placement never reports an unwanted block.
            if (!p.visible || !p.locked || p.outlineOnly) continue;
            Clip v = p.view();
            int lx = x - p.x, ly = y - p.y, lz = z - p.z;
            if (lx >= 0 && ly >= 0 && lz >= 0 && lx < v.sx && ly < v.sy && lz < v.sz && p.shows(lx, ly, lz)) return true;
        }
        return false;
    }

    /** Shopping list for one placement as {id, needed, haveInPlace, sampleState} rows, biggest gap first.
     * Respects the placement's layer filter and current rotation. */
    public static List<Object[]> materials(Placement p) {
        Object level = RmWorld.clientLevel();
        Clip v = p.view();
        Map<String, int[]> counts = new HashMap<>();
        Map<String, Object> sample = new HashMap<>();
        for (int x = 0; x < v.sx; x++) for (int y = 0; y < v.sy; y++) for (int z = 0; z < v.sz; z++) {
            Object state = v.states[v.index(x, y, z)];
            if (RmWorld.isAir(state) || !p.shows(x, y, z)) continue;
            String id = RmWorld.id(state);
            int[] count = counts.computeIfAbsent(id, k -> new int[2]);
            sample.putIfAbsent(id, state);
            count[0]++;
            Object have = level == null ? null : RmWorld.state(level, p.x + x, p.y + y, p.z + z);
            // A block counts as placed when it is the identical state or serves the same function,
            // so orientation-only differences do not add to the gap.
            if (have != null && (have == state || RmRender.sameFunction(state, have))) count[1]++;
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            rows.add(new Object[]{e.getKey(), e.getValue()[0], e.getValue()[1], sample.get(e.getKey())});
        }
        // Rows are sorted by missing count, descending, so the largest gaps come first.
        rows.sort((a, b) -> Integer.compare((int) b[1] - (int) b[2], (int) a[1] - (int) a[2]));
        return rows;
    }
}
