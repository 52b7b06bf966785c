package net.bravovan.velo.client.cosmetics.wings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Pure math for the animated wing cosmetics: colour tints, glow patterns, particles, the metal
 * glint, the clockwork gear train and the automatic limb rig. Nothing here touches the GPU; the
 * renderer calls into it.
 */
public final class WingRigs {
    private WingRigs() {}

	// ------------------------------------------------------------------------------- tint

	// Tint codes: 0 or less = no tint, 1..360 = hue in degrees plus one, and these two specials.
    public static final int TINT_WHITE = 361;
    public static final int TINT_RAINBOW = 362;

    // Particle atlas cells.
    public static final int CELL_GLOW = 0;
    public static final int CELL_FEATHER = 24;
    public static final int CELL_FLAME = 27;
    public static final int CELL_SPARKLE = 28;

    public static boolean recolorable(String wingId) {
        return "neon".equals(wingId);
    }

    /** The tint a wing carries by itself, -1 when it has none. */
    public static int ownTint(String wingId) {
        return -1;
    }

    public static int tint(String wingId, int code, float timeSeconds) {
        int resolved = tint(code, timeSeconds);
        // A missing or invalid code falls back to the wing's own tint.
        return resolved < 0 ? ownTint(wingId) : resolved;
    }

    public static int tint(int code, float timeSeconds) {
        if (code <= 0) return -1;
        if (code == TINT_WHITE) return 0xFFFFFF;

        // Rainbow turns at 45 degrees per second, one full hue cycle every 8 seconds; fixed codes
        // map 1..360 onto hues 0..359.
        float hue = code == TINT_RAINBOW ? (timeSeconds * 45f) % 360f : (code - 1);
        // Strongly saturated at full brightness, so a recolour reads as colour rather than washing
        // out into white.
        float saturation = 0.85f;

        float hueSector = hue / 60f;
        // Rainbow hue stays below 360, but codes up to 361 can give hue 360. The % 6 folds that
        // case back to sector 0 so it matches hue 0.
        int sector = (int) Math.floor(hueSector) % 6;
        float fraction = hueSector - (float) Math.floor(hueSector);
        // This is HSV with value 1: high stays at 1 and low at 0.15, so no channel drops below 38
        // of 255.
        float high = 1f, low = 1f - saturation, ramp = 1f - saturation * fraction, ramp2 = 1f - saturation * (1f - fraction);
        float[] rgb = switch (sector) {
            case 0 -> new float[] {high, ramp2, low};
            case 1 -> new float[] {ramp, high, low};
            case 2 -> new float[] {low, high, ramp2};
            case 3 -> new float[] {low, ramp, high};
            case 4 -> new float[] {ramp2, low, high};
            default -> new float[] {high, low, ramp};
        };

        int red = Math.round(rgb[0] * 255f);
        int green = Math.round(rgb[1] * 255f);
        int blue = Math.round(rgb[2] * 255f);
        return (red << 16) | (green << 8) | blue;
    }

    public static Glow tinted(Glow glow, int tint) {
        return new Glow(glow.pattern(), glow.hue(), glow.hueWidth(), glow.minSat(), glow.maxSat(),
                glow.minVal(), glow.maxVal(), tint, glow.colorB(), glow.strength());
    }

    // --------------------------------------------------------------- Shine (mirror glint)

    /** A moving mirror glint for metal wings: the colour the glint is drawn in. */
    public record Shine(int color) {}

    /** Only the metal wings shine; every other wing returns null. */
    public static Shine shine(String wingId) {
        return switch (wingId) {
            case "gold" -> new Shine(0xFFF0C4); // warm pale-gold glint
            case "silver" -> new Shine(0xE8F2FF); // cool white-blue glint
            case "katana" -> new Shine(0xF4F8FF); // a near-white cold steel flash
            default -> null;
        };
    }

    /**
     * The diagonal band a glint sweeps along, sign-flipped by side so the glint rolls outward on
     * each wing. Clamped to 0..1.
     */
    public static float band(float nx, float ny, int side) {
        // The band mirrors x by side and is normalized by 1.45, so corner positions reach the 0
        // and 1 clamps.
        return Math.max(0f, Math.min(1f, (side * nx * 0.8f - ny * 0.6f + 0.35f) / 1.45f));
    }

    // Seconds per glint cycle, and the fraction of the cycle spent sweeping across.
    private static final float GLINT_CYCLE = 3.2f, GLINT_SWEEP = 0.45f;

    private static float glintFront(float timeSeconds) {
        float phase = (timeSeconds % GLINT_CYCLE) / GLINT_CYCLE;
        // The front travels from -0.15 to 1.15 during the first 45% of the cycle and then moves on
        // past the band, so the rest of the cycle has no glint. For example, phase 0.225 puts the
        // front at 0.5.
        return -0.15f + (1.15f - -0.15f) * phase / GLINT_SWEEP;
    }

    /** The soft glint profile at a band position, 0..1. */
    public static float glint(float band, float timeSeconds) {
        float t = (band - glintFront(timeSeconds)) / 0.09f;
        return (float) Math.exp(-t * t);
    }

    /**
     * A sharp bright front plus a dimmer edge just behind it, so a slow sweep still reads as a
     * moving reflection. Capped at 1.
     */
    public static float glintCore(float band, float timeSeconds) {
        float front = glintFront(timeSeconds);
        float lead = (band - front) / 0.022f;    // the bright sheen
        float trail = (band - front + 0.07f) / 0.012f; // the dim edge just behind it
        return (float) Math.min(1.0, Math.exp(-lead * lead) + 0.6 * Math.exp(-trail * trail));
    }

    /** A tight specular highlight from the mesh's own normal against a fixed light direction. */
    public static float specular(float nx, float ny, float nz) {
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length normal gives no highlight instead of dividing by zero.
        if (len < 1.0e-6f) return 0f;
        // Fixed light direction; the absolute value lights both faces alike.
        float dot = Math.abs(nx * 0.25f - ny * 0.62f + nz * 0.74f) / len;
        // The exponent of 28 keeps only near-aligned normals bright. For example, dot 0.9 gives
        // about 0.05.
        return (float) Math.pow(dot, 28);
    }

    /** Twinkle stars per wing half. */
    public static final int STARS = 7;

    /**
     * Star {@code seed} of a half at a time: out[0] the vertex it sits on, out[1] its 0..1
     * brightness, out[2] a value that grows over its life.
     */
    public static void star(int seed, int batch, float timeSeconds, int starCount, float[] out) {
        double t = timeSeconds * 0.9 + seed * 0.618 + batch * 0.31;
        long cycle = (long) Math.floor(t);
        double life = t - cycle;
        // A sine-based hash in 0..1 that changes once per cycle, so a star moves to a new vertex
        // each time it re-lights.
        double h = Math.sin(cycle * 127.1 + seed * 311.7 + batch * 74.7) * 43758.5453;
        h -= Math.floor(h);
        out[0] = (int) (h * starCount);
        // The star is lit only while life is within 0.22 of mid-life, smoothstepped to 0 at the
        // edges.
        double a = Math.max(0, 1 - Math.abs(life - 0.5) / 0.22);
        out[1] = (float) (a * a * (3 - 2 * a));
        out[2] = (float) (life * 1.6);
    }

    /**
     * A ripple push: {@code weight} is the vertex's 0..1 distance from the body, so the body edge
     * stays put and the free edge moves most.
     */
    public static float ripple(float nx, float ny, float weight, float timeSeconds) {
        // Quadratic in distance: the free edge sways most, the body edge barely at all.
        return 0.02f * weight * weight
                * (float) Math.sin(timeSeconds * 5.2 + nx * 16f + ny * 11f);
    }

    // ------------------------------------------------ clockwork (spinning gear train)

    public record Gear(float x, float y, float z, float radius, int teeth, float ratio) {}
    public record Rig(Gear[] gears, float[] faceUv, float[] edgeUv, float[] hubUv) {}

    // The second gear turns 7/6 as fast in the opposite direction, so 14 and 12 teeth stay meshed.
    private static final Rig CLOCKWORK = new Rig(new Gear[] {
        new Gear( 0.180f,  0.053f, -0.075f, 0.170f, 14,  1f),
        new Gear( 0.390f,  0.255f, -0.070f, 0.148f, 12, -7f / 6f),
    }, new float[] {0.2015f, 0.6265f}, new float[] {0.1373f, 0.1441f}, new float[] {0.7188f, 0.6328f});

    public static Rig rig(String wingId) {
        return "clockwork".equals(wingId) ? CLOCKWORK : null;
    }

    // ==================================================== limb chains (arms / talons)

    // Minimum branch span, as a fraction of the longest reach, for a branch to count as an arm.
    private static final float MIN_ARM = 0.06f;

    /**
     * The limb chains of a mesh: which arm owns each vertex, how far along it, the joint stations
     * of each arm and the per-arm parameters the bend is driven by.
     */
    public static final class Arms {
        /** Bent segments per arm. */
        public static final int SEGMENTS = 8;
        /** Length of one animation loop; every arm's frequency gives whole cycles in it. */
        public static final float LOOP = 4f;
        final Motion motion;
        final int[] arm;        // per vertex, -1 = not a limb
        final float[] along;    // per vertex, 0 at the shoulder, 1 at the tip
        final int arms;
        final float[] rank;     // each arm's position among the arms by heading, 0..1
        final float[] direction; // each arm's shoulder->tip heading, unit, mesh axes
        final float[] joints;   // (arms * (SEGMENTS + 1)) * 3: shoulder..tip points
        final float[] swingAxis; // (arms * 3) unit, mesh XY: which way this arm folds
        final float[] frequency; // (arms): whole cycles per loop
        final float[] phase;    // (arms)
        final float[] strength; // (arms): deterministic per arm index

        Arms(Motion motion, int[] arm, float[] along, int arms, float[] joints, float[] swingAxis,
                float[] rank, float[] direction) {
            this.motion = motion; this.rank = rank; this.direction = direction;
            this.arm = arm; this.along = along; this.arms = arms; this.joints = joints;
            this.swingAxis = swingAxis;
            frequency = new float[arms]; phase = new float[arms]; strength = new float[arms];
            for (int a = 0; a < arms; a++) {
                // Fractional multiples of the golden ratio give well-spread phases for any number
                // of arms.
                double g = a * 0.6180339887;
                g -= Math.floor(g);
                // 3 to 5 whole turns per loop, phases spread by the golden ratio.
                frequency[a] = (3 + a % 3) / 4f;
                phase[a] = (float) (g * Math.PI * 2);
                // The result is in 0.8..1.2 and fixed by the arm index alone, so the same mesh
                // always animates the same way.
                strength[a] = 0.8f + 0.4f * (float) ((a * 0.3819660113) % 1.0);
            }
        }

        public int arms() { return arms; }
    }

    /**
     * Deduces the limbs of a mesh, or returns null when fewer than two arms are found. Vertices are
     * welded by position, distances are measured along the mesh from the nodes nearest the origin,
     * and every branch whose span exceeds {@link #MIN_ARM} of the longest reach becomes an arm.
     */
    public static Arms arms(float[] packed, int stride, int[] triangleIndices, Motion motion) {
        int vertexCount = packed.length / stride;

        // Weld by position at 0.0001 units, so vertices split along UV seams become one node.
        Map<Long, Integer> byPos = new HashMap<>();
        int[] vert = new int[vertexCount]; // original vertex -> weld node
        List<float[]> nodePos = new ArrayList<>();
        for (int v = 0; v < vertexCount; v++) {
            float px = packed[v * stride], py = packed[v * stride + 1], pz = packed[v * stride + 2];
            // Each axis is rounded to 0.0001 units and masked to 21 bits, so a coordinate beyond
            // about ±104.8 units wraps and can share a key with a far-off vertex.
            long key = ((Math.round(px * 10000.0) & 0x1FFFFFL) << 42) | ((Math.round(py * 10000.0) & 0x1FFFFFL) << 21)
                    | (Math.round(pz * 10000.0) & 0x1FFFFFL);
            Integer node = byPos.get(key);
            if (node == null) {
                node = nodePos.size();
                byPos.put(key, node);
                nodePos.add(new float[] {px, py, pz});
            }
            vert[v] = node;
        }
        int n = nodePos.size();

        List<Set<Integer>> adjSet = new ArrayList<>(n);
        for (int i = 0; i < n; i++) adjSet.add(new HashSet<>());
        // Triangle edges between welded nodes; edges collapsed by the weld are skipped.
        for (int t = 0; t + 2 < triangleIndices.length; t += 3) {
            for (int c = 0; c < 3; c++) {
                int a = vert[triangleIndices[t + c]], b = vert[triangleIndices[t + (c + 1) % 3]];
                if (a != b) { adjSet.get(a).add(b); adjSet.get(b).add(a); }
            }
        }
        // Adjacency as arrays.
        int[][] adjacency = new int[n][];
        for (int i = 0; i < n; i++) adjacency[i] = adjSet.get(i).stream().mapToInt(Integer::intValue).toArray();

        // Distance along the mesh from the three nodes nearest the origin, each starting at its own
        // distance from the origin.
        double[] dist = new double[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        PriorityQueue<double[]> heap = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        Integer[] byReach = new Integer[n];
        for (int i = 0; i < n; i++) byReach[i] = i;
        // Nodes are sorted by straight-line distance from the origin, so the first three become
        // the sources and the fallback seed below is always the nearest node still unreached.
        Arrays.sort(byReach, (a, b) -> Float.compare(length(nodePos.get(a)), length(nodePos.get(b))));
        for (int i = 0; i < Math.min(3, n); i++) {
            double reach = length(nodePos.get(byReach[i]));
            dist[byReach[i]] = reach;
            heap.add(new double[] {reach, byReach[i]});
        }
        while (!heap.isEmpty()) {
            double[] top = heap.poll();
            int node = (int) top[1];
            // Stale heap entries are skipped: a node can be queued more than once before its
            // shortest distance is settled.
            if (top[0] > dist[node]) continue;
            for (int nb : adjacency[node]) {
                float[] p = nodePos.get(node), currentPosition = nodePos.get(nb);
                double step = Math.sqrt(sq(p[0] - currentPosition[0]) + sq(p[1] - currentPosition[1]) + sq(p[2] - currentPosition[2]));
                if (top[0] + step < dist[nb]) { dist[nb] = top[0] + step; heap.add(new double[] {dist[nb], nb}); }
            }
        }
        // Pieces not connected to the sources are reached from their own node nearest the origin.
        for (;;) {
            int seed = -1;
            for (int i : byReach) if (dist[i] == Double.MAX_VALUE) { seed = i; break; }
            if (seed < 0) break;
            dist[seed] = length(nodePos.get(seed));
            heap.add(new double[] {dist[seed], seed});
            while (!heap.isEmpty()) {
                double[] e = heap.poll(); int u = (int) e[1];
                if (e[0] > dist[u]) continue;
                for (int w : adjacency[u]) {
                    float[] nodeA = nodePos.get(u), nodeB = nodePos.get(w);
                    double nd = e[0] + Math.sqrt(sq(nodeA[0] - nodeB[0]) + sq(nodeA[1] - nodeB[1]) + sq(nodeA[2] - nodeB[2]));
                    if (nd < dist[w]) { dist[w] = nd; heap.add(new double[] {nd, w}); }
                }
            }
        }
        double maxReach = 0;
        for (double reach : dist) if (reach < Double.MAX_VALUE) maxReach = Math.max(maxReach, reach);
        // A mesh whose every node sits at the origin has no reach to measure branches against.
        if (maxReach <= 0) return null;

        // Sweep from the farthest node inward: a node with no swept neighbour starts a branch;
        // where branches meet, the one born farthest survives and the others die at that distance.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Farthest first: tips are swept before the nodes between them and the body, so every
        // branch is born at its tip.
        Arrays.sort(order, (a, b) -> Double.compare(dist[b], dist[a]));
        int[] parent = new int[n], label = new int[n], absorbedBy = new int[n];
        double[] birth = new double[n], death = new double[n];
        boolean[] swept = new boolean[n];
        Arrays.fill(absorbedBy, -1);
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int idx : order) {
            // Unreached nodes carry label -1 and are never rigged.
            if (dist[idx] == Double.MAX_VALUE) { label[idx] = -1; continue; }
            int maxParent = -1;
            List<Integer> neighbours = new ArrayList<>();
            // Swept neighbours are reduced to their union-find roots, with duplicates dropped, so
            // a branch touching this node along several edges counts once.
            for (int nb : adjacency[idx]) if (swept[nb]) { int r = find(parent, nb); if (!neighbours.contains(r)) neighbours.add(r); }
            swept[idx] = true;
            if (neighbours.isEmpty()) {
                birth[idx] = dist[idx];
                label[idx] = idx;
                continue;
            }
            // The branch born farthest out, which is the longest, keeps its identity; the others
            // end at this node's distance.
            for (int r : neighbours) if (maxParent < 0 || birth[r] > birth[maxParent]) maxParent = r;
            for (int r : neighbours) if (r != maxParent) { death[r] = dist[idx]; absorbedBy[r] = maxParent; parent[r] = maxParent; }
            parent[idx] = maxParent;
            label[idx] = maxParent;
        }
        // A branch is an arm when its span from birth to death is long enough.
        double persist = MIN_ARM * maxReach;
        boolean[] significant = new boolean[n];
        // Only branch roots qualify, and only when birth minus death exceeds MIN_ARM of the
        // longest reach. The branch that absorbs everything never dies, so its death stays 0 and
        // its span is its full birth distance.
        for (int i = 0; i < n; i++) significant[i] = label[i] == i && birth[i] - death[i] > persist;

        // Each surviving branch's base: the nearest of its vertices, raised to the distance where it
        // died or where a significant branch was absorbed into it.
        double[] base = new double[n];
        for (int i = 0; i < n; i++) {
            int r = find(parent, i);
            if (absorbedBy[r] >= 0) continue;
            // A base of 0 means "not yet set", so the first vertex seen seeds the minimum.
            base[r] = base[r] == 0 ? dist[i] : Math.min(base[r], dist[i]);
        }
        // Absorbed roots had their base skipped above; setting it to 0 lets the next loop fill it
        // with the death distance alone.
        for (int i = 0; i < n; i++) if (label[i] == i && absorbedBy[i] >= 0) base[i] = 0;
        for (int i = 0; i < n; i++) {
            if (!significant[i]) continue;
            base[i] = Math.max(base[i], death[i]);
            // A significant branch absorbed into an insignificant one raises the base of the
            // nearest significant branch down its chain, so the joining part stays off both arms.
            if (absorbedBy[i] >= 0) { int into = resolve(absorbedBy[i], significant, absorbedBy); if (into >= 0) base[into] = Math.max(base[into], death[i]); }
        }
        int[] rootToArm = new int[n];
        Arrays.fill(rootToArm, -1);
        int arms = 0;
        for (int i = 0; i < n; i++) if (significant[i]) rootToArm[i] = arms++;
        // Fewer than two arms leaves no limb rig at all, matching the null the method documents.
        if (arms < 2) return null;
        int[] armRoot = new int[arms];
        for (int i = 0; i < n; i++) if (rootToArm[i] >= 0) armRoot[rootToArm[i]] = i;

        // Nodes nearer than their arm's base stay unrigged; the rest get their arm and a 0..1
        // position along it.
        int[] voronoiArm = new int[n];
        float[] farV = new float[n];
        for (int i = 0; i < n; i++) {
            // Nodes on a non-significant branch are passed up the absorption chain to the arm they
            // feed into.
            int root = label[i] < 0 ? -1 : resolve(label[i], significant, absorbedBy);
            if (root < 0 || dist[i] < base[root]) { voronoiArm[i] = -1; continue; }
            voronoiArm[i] = rootToArm[root];
            // The span from base to birth is floored at 1e-6, so a branch born at its own base
            // divides safely and all its nodes land at 1. For example, base 0.2, birth 1.0 and
            // dist 0.6 give 0.5.
            farV[i] = (float) Math.min(1, (dist[i] - base[root]) / Math.max(1e-6, birth[root] - base[root]));
        }

        // Joint stations: the centroid of each arm's nodes in SEGMENTS + 1 bins along it.
        final int SEGMENTS = 8;
        float[] joints = new float[arms * (SEGMENTS + 1) * 3];
        float[] counts = new float[arms * (SEGMENTS + 1)];
        for (int i = 0; i < n; i++) {
            if (voronoiArm[i] < 0) continue;
            // Rounding gives the two end bins half the width of the others. For example, 0.05
            // lands in bin 0 and 0.07 in bin 1.
            int bin = Math.round(farV[i] * SEGMENTS);
            int at = voronoiArm[i] * (SEGMENTS + 1) + bin;
            float[] p = nodePos.get(i);
            joints[at * 3] += p[0]; joints[at * 3 + 1] += p[1]; joints[at * 3 + 2] += p[2];
            counts[at] += 1;
        }
        // Each arm swings about the in-plane perpendicular of its shoulder-to-tip line. Empty bins
        // are interpolated between their neighbours rather than left at the origin.
        float[] swingAxis = new float[arms * 3], armHeading = new float[arms], armDirection = new float[arms * 3];
        float headingSum = 0;
        for (float[] p : nodePos) headingSum += p[0];
        int side = headingSum < 0 ? -1 : 1; // which wing this mesh is, from the sign of its mean x
        for (int a = 0; a < arms; a++) {
            for (int j = 0; j <= SEGMENTS; j++) {
                int at = a * (SEGMENTS + 1) + j;
                if (counts[at] > 0) for (int c = 0; c < 3; c++) joints[at * 3 + c] /= counts[at];
            }
            for (int j = 0; j <= SEGMENTS; j++) {
                int at = a * (SEGMENTS + 1) + j;
                if (counts[at] > 0) continue;
                // The nearest filled bins on each side. With only one side filled, its value is
                // copied; with neither, the station stays at the origin.
                int lo = j - 1; while (lo >= 0 && counts[a * (SEGMENTS + 1) + lo] == 0) lo--;
                int hi = j + 1; while (hi <= SEGMENTS && counts[a * (SEGMENTS + 1) + hi] == 0) hi++;
                for (int c = 0; c < 3; c++) {
                    float from = lo >= 0 ? joints[(a * (SEGMENTS + 1) + lo) * 3 + c]
                            : hi <= SEGMENTS ? joints[(a * (SEGMENTS + 1) + hi) * 3 + c] : 0;
                    float to = hi <= SEGMENTS ? joints[(a * (SEGMENTS + 1) + hi) * 3 + c] : from;
                    float w = lo >= 0 && hi <= SEGMENTS ? (float) (j - lo) / (hi - lo) : 0;
                    joints[at * 3 + c] = from + (to - from) * w;
                }
            }
            float dx = joints[(a * (SEGMENTS + 1) + SEGMENTS) * 3] - joints[a * (SEGMENTS + 1) * 3];
            float dy = joints[(a * (SEGMENTS + 1) + SEGMENTS) * 3 + 1] - joints[a * (SEGMENTS + 1) * 3 + 1];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // The swing axis is the in-plane perpendicular (dy, -dx). An arm with no XY extent
            // falls back to the x axis.
            swingAxis[a * 3] = len > 1e-6f ? dy / len : 1;
            swingAxis[a * 3 + 1] = len > 1e-6f ? -dx / len : 0;
            // The 3-D shoulder-to-tip direction, used by FLOAT's lift.
            float dz = joints[(a * (SEGMENTS + 1) + SEGMENTS) * 3 + 2] - joints[a * (SEGMENTS + 1) * 3 + 2];
            float dlen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dlen > 1e-6f) {
                armDirection[a * 3] = dx / dlen;
                armDirection[a * 3 + 1] = dy / dlen;
                armDirection[a * 3 + 2] = dz / dlen;
            }
            // Mirroring x by the mesh's side gives both wings the same heading order, so paired
            // arms get equal ranks.
            armHeading[a] = (float) Math.atan2(dy, side * dx); // side-mirrored so both wings rank alike
        }
        float[] rank = new float[arms];
        for (int a = 0; a < arms; a++) {
            int below = 0;
            for (int b = 0; b < arms; b++) if (armHeading[b] < armHeading[a]
                    || (armHeading[b] == armHeading[a] && b < a)) below++; // ties broken by index
            // Ranks spread evenly over 0..1. For example, three arms give 0, 0.5 and 1.
            rank[a] = arms > 1 ? (float) below / (arms - 1) : 0;
        }
        int[] owner = new int[vertexCount];
        float[] depth = new float[vertexCount];
        for (int v = 0; v < vertexCount; v++) {
            // Per-node results are copied out to every original vertex through the weld map, so
            // seam copies move together.
            owner[v] = voronoiArm[vert[v]];
            depth[v] = farV[vert[v]];
        }
        return new Arms(motion, owner, depth, arms, joints, swingAxis, rank, armDirection);
    }

    /** Follows the absorption chain to the nearest significant branch, or -1 when there is none. */
    private static int resolve(int root, boolean[] significant, int[] absorbedBy) {
        int r = root;
        while (!significant[r] && absorbedBy[r] >= 0) r = absorbedBy[r];
        return significant[r] ? r : -1;
    }

    private static int find(int[] parent, int x) {
        // Path halving: each step points the node at its grandparent, which shortens later
        // lookups.
        while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x]; }
        return x;
    }

    private static float length(float[] p) { return (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]); }
    private static double sq(double v) { return v * v; }

    /**
     * Poses a vertex buffer on the CPU: each rigged vertex is carried along its arm's bent chain,
     * with its normal (when the stride holds one) turned alike. Unrigged vertices are copied.
     */
    public static void pose(Arms rig, float amount, float phase, float[] src, int stride, float[] dst, int side) {
        // This must match Arms.SEGMENTS and the station layout built in arms().
        final int SEGMENTS = 8;
        float[] bend = new float[rig.arms * (SEGMENTS + 1)], swing = new float[rig.arms * (SEGMENTS + 1)];
        float[] world = new float[rig.arms * (SEGMENTS + 1) * 3];
        float[] e = new float[3];
        chain(rig, amount, phase, side, bend, swing, world);
        int vertexCount = src.length / stride;
        for (int v = 0; v < vertexCount; v++) {
            int i = v * stride;
            int a = rig.arm[v];
            if (a < 0) {
                System.arraycopy(src, i, dst, i, stride);
                continue;
            }
            float t = rig.along[v] * SEGMENTS;
            // Clamped so that along = 1 uses the last segment at f = 1 instead of reading past the
            // tip station.
            int j = Math.min(SEGMENTS - 1, (int) t);
            float f = t - j;
            int at = a * (SEGMENTS + 1) + j;
            float rx = rig.joints[at * 3] + (rig.joints[at * 3 + 3] - rig.joints[at * 3]) * f;
            float ry = rig.joints[at * 3 + 1] + (rig.joints[at * 3 + 4] - rig.joints[at * 3 + 1]) * f;
            float rz = rig.joints[at * 3 + 2] + (rig.joints[at * 3 + 5] - rig.joints[at * 3 + 2]) * f;
            float wx = world[at * 3] + (world[at * 3 + 3] - world[at * 3]) * f;
            float wy = world[at * 3 + 1] + (world[at * 3 + 4] - world[at * 3 + 1]) * f;
            float wz = world[at * 3 + 2] + (world[at * 3 + 5] - world[at * 3 + 2]) * f;
            float b = bend[at] + (bend[at + 1] - bend[at]) * f;
            float s = swing[at] + (swing[at + 1] - swing[at]) * f;
            // The offset from the rest chain point is turned by the interpolated angles and then
            // re-attached to the posed chain point.
            e[0] = src[i] - rx; e[1] = src[i + 1] - ry; e[2] = src[i + 2] - rz;
            turn(e, b, s, rig.swingAxis, a);
            dst[i] = wx + e[0]; dst[i + 1] = wy + e[1]; dst[i + 2] = wz + e[2];
            if (stride >= 6) {
                // Normals are only rotated, never translated, which keeps them unit length because
                // turn is a rotation.
                e[0] = src[i + 3]; e[1] = src[i + 4]; e[2] = src[i + 5];
                turn(e, b, s, rig.swingAxis, a);
                dst[i + 3] = e[0]; dst[i + 4] = e[1]; dst[i + 5] = e[2];
            }
            // Any attributes past position and normal, such as UVs, are copied through unchanged.
            for (int k = 6; k < stride; k++) dst[i + k] = src[i + k];
        }
    }

    /** The bone a vertex follows, -1 for an unrigged vertex. */
    public static int bone(Arms rig, int vertex) {
        int a = rig.arm[vertex];
        // The bone index is arm * SEGMENTS + segment, matching the 12-float blocks that bones()
        // writes.
        return a < 0 ? -1 : a * Arms.SEGMENTS + Math.min(Arms.SEGMENTS - 1, (int) (rig.along[vertex] * Arms.SEGMENTS));
    }

    /**
     * Per-segment rigid transforms, 12 floats each: a 3x3 rotation by rows, then the translation,
     * taken at the middle of each segment.
     */
    public static float[] bones(Arms rig, float strength, float phase, int side, float[] out) {
        final int SEGMENTS = 8;
        // The output array is reused when its size fits; otherwise a new one is returned, so
        // callers must use the returned array.
        if (out == null || out.length != rig.arms * SEGMENTS * 12) out = new float[rig.arms * SEGMENTS * 12];
        float[] bend = new float[rig.arms * (SEGMENTS + 1)], swing = new float[rig.arms * (SEGMENTS + 1)];
        float[] world = new float[rig.arms * (SEGMENTS + 1) * 3];
        chain(rig, strength, phase, side, bend, swing, world);
        float[] e = new float[3];
        for (int a = 0; a < rig.arms; a++) {
            for (int j = 0; j < SEGMENTS; j++) {
                int at = a * (SEGMENTS + 1) + j;
                float b0 = bend[at]; float b1 = bend[at + 1];
                float bm = (b0 + b1) / 2f, s0 = swing[at], s1 = swing[at + 1], sm = (s0 + s1) / 2f;
                int o = (a * SEGMENTS + j) * 12;
                // Turning each basis vector gives the columns of the rotation, which are stored
                // into rows r = 0..2 of the 3x3 block.
                for (int axis = 0; axis < 3; axis++) { // columns are turn(e_axis)
                    e[0] = axis == 0 ? 1 : 0; e[1] = axis == 1 ? 1 : 0; e[2] = axis == 2 ? 1 : 0;
                    turn(e, bm, sm, rig.swingAxis, a);
                    out[o + axis] = e[0]; out[o + 3 + axis] = e[1]; out[o + 6 + axis] = e[2];
                }
                for (int r = 0; r < 3; r++) { // O + R * (p - rest) collapsed to a constant
                    float ox = (world[at * 3 + r] + world[at * 3 + 3 + r]) / 2f;
                    float rx = (rig.joints[at * 3] + rig.joints[at * 3 + 3]) / 2f, ry = (rig.joints[at * 3 + 1] + rig.joints[at * 3 + 4]) / 2f,
                            rz = (rig.joints[at * 3 + 2] + rig.joints[at * 3 + 5]) / 2f;
                    // The translation is the posed segment midpoint minus R times the rest
                    // midpoint, so R*p + t reproduces pose() at the segment middle.
                    out[o + 9 + r] = ox - (out[o + r * 3] * rx + out[o + r * 3 + 1] * ry + out[o + r * 3 + 2] * rz);
                }
            }
        }
        return out;
    }

    /**
     * Bends every arm's chain for the motion at {@code phase}: fills each joint's accumulated bend
     * and swing angles and its moved position.
     */
    private static void chain(Arms rig, float amount, float phase, int side,
            float[] bend, float[] swing, float[] world) {
        final int SEGMENTS = 8;
        float[] e = new float[3];
        // Motions that use the shared phase (FAN and FLEX) move all arms together and stagger them
        // only by rank.
        double shared = Math.PI * phase;
        for (int a = 0; a < rig.arms; a++) {
            double p = Math.PI * 2 * rig.frequency[a] * phase + rig.phase[a];
            double p2 = Math.PI * 0.5 * phase + rig.phase[a] * 1.7;
            float w = amount * rig.strength[a];
            float rank = rig.rank[a];
            float stretch = 0;
            int at = a * (SEGMENTS + 1);
            float b = 0, s = 0;
            for (int j = 0; j <= SEGMENTS; j++) {
                if (j > 0) {
                    // Each joint's increment is sampled at the middle of the segment leading into
                    // it.
                    float along = (j - 0.5f) / SEGMENTS;
                    float db, ds;
                    switch (rig.motion) {
                        case FLICKER -> { // fast lash at three times the rate, with a stretch
                            double pf = Math.PI * 2 * rig.frequency[a] * 3 * phase + rig.phase[a];
                            db = w * (1.6f / SEGMENTS) * (0.2f + along) * (float) Math.sin(pf - 4 * along);
                            ds = w * (0.7f / SEGMENTS) * (0.2f + along) * (float) Math.cos(pf - 3 * along + 1);
                            stretch = 0.22f * w * (float) Math.sin(pf + 0.7);
                        }
                        case FLUTTER -> { // a wave travelling root to tip at twice the rate
                            double pf = Math.PI * 2 * rig.frequency[a] * 2 * phase + rig.phase[a];
                            db = w * (0.9f / SEGMENTS) * (0.3f + along) * (float) Math.sin(pf - 2 * along);
                            ds = w * (0.6f / SEGMENTS) * (0.3f + along) * (float) Math.sin(pf + 1.3 - 2 * along);
                        }
                        case FAN -> { // only the first joint turns, spread by rank
                            float open = (float) (0.5 - 0.5 * Math.cos(shared - rank * 0.6));
                            db = j == 1 ? w * 0.55f * (rank - 0.5f) * open : 0;
                            ds = j == 1 ? w * 0.06f * open : 0;
                        }
                        case FLOAT -> { // a small turn at the shoulder; the lift is added below
                            db = j == 1 ? w * 0.18f * (float) Math.sin(p + 1) : 0;
                            ds = j == 1 ? w * 0.12f * (float) Math.cos(p * 1.0 + 2) : 0;
                        }
                        case FLEX -> { // curls toward the tip, staggered by rank
                            float grip = (float) (0.5 + 0.5 * Math.sin(shared - rank * 2));
                            db = w * (2.4f / SEGMENTS) * along * grip;
                            ds = w * (0.3f / SEGMENTS) * (float) Math.sin(p - along);
                        }
                        case WAVE -> {
                            db = w * (1f / SEGMENTS) * (0.3f + along) * (float) Math.sin(p - 3 * along);
                            ds = w * (1.8f / SEGMENTS) * (0.3f + along) * (float) Math.sin(p - 3.5 * along + 1);
                        }
                        default -> { // WRITHE
                            db = w * (2.2f / SEGMENTS) * (0.3f + along) * (float) Math.sin(p - 2.8 * along)
                                    + w * (0.8f / SEGMENTS) * (float) Math.sin(p2);
                            ds = w * (1.4f / SEGMENTS) * (0.3f + along) * (float) Math.sin(p * 1.0 + 1.9 - 2.2 * along);
                        }
                    }
                    float pb = b, ps = s;
                    // Bend is mirrored by side so that both wings fold the same way. Angles
                    // accumulate, so each joint carries the sum of every earlier one.
                    b += side * db; s += ds;
                    int prev = (at + j - 1) * 3, here = (at + j) * 3;
                    e[0] = rig.joints[here] - rig.joints[prev];
                    e[1] = rig.joints[here + 1] - rig.joints[prev + 1];
                    e[2] = rig.joints[here + 2] - rig.joints[prev + 2];
                    // Each rest segment is rotated by the average of its end angles and then
                    // chained onto the previous posed point.
                    turn(e, (pb + b) / 2, (ps + s) / 2, rig.swingAxis, a);
                    // Only FLICKER sets stretch; it lengthens segments more toward the tip.
                    float grow = 1 + stretch * along;
                    e[0] *= grow; e[1] *= grow; e[2] *= grow;
                    world[here] = world[prev] + e[0]; world[here + 1] = world[prev + 1] + e[1]; world[here + 2] = world[prev + 2] + e[2];
                } else {
                    // The shoulder station never moves except through FLOAT's lift below.
                    world[at * 3] = rig.joints[at * 3];
                    world[at * 3 + 1] = rig.joints[at * 3 + 1];
                    world[at * 3 + 2] = rig.joints[at * 3 + 2];
                }
                bend[at + j] = b; swing[at + j] = s;
            }
            if (rig.motion == Motion.FLOAT) { // translation: the whole arm lifts along its direction
                float push = w * 0.18f * (float) (0.5 + 0.5 * Math.sin(p));
                for (int j = 0; j <= SEGMENTS; j++)
                    for (int axis2 = 0; axis2 < 3; axis2++)
                        world[(at + j) * 3 + axis2] += rig.direction[a * 3 + axis2] * push;
            }
        }
    }

    private static void turn(float[] v, float bend, float swing, float[] swingAxis, int a) {
        float ax = swingAxis[a * 3], ay = swingAxis[a * 3 + 1];
        float ct = (float) Math.cos(swing), st = (float) Math.sin(swing);
        float dot = ax * v[0] + ay * v[1];
        // Cross product of the swing axis (ax, ay, 0) with v, used by Rodrigues' rotation about
        // that axis.
        float wx = ay * v[2], wy = -ax * v[2], wz = ax * v[1] - ay * v[0];
        float x = v[0] * ct + wx * st + ax * dot * (1 - ct);
        float y = v[1] * ct + wy * st + ay * dot * (1 - ct);
        float z = v[2] * ct + wz * st;
        float a2 = (float) Math.cos(bend), s2 = (float) Math.sin(bend);
        // After the swing, the bend is a rotation about the mesh z axis.
        v[0] = x * a2 - y * s2;
        v[1] = x * s2 + y * a2;
        v[2] = z;
    }

    /** A gear's triangles: position and normal per vertex, a UV per vertex, and the index list. */
    public record GearMesh(float[] geometry, float[] uv, int[] triangles) {}

    @FunctionalInterface
    public interface Sampler {
        int argb(float x, float y);
    }

    /**
     * Builds one gear at mesh scale {@code scale}, mirrored in x (positions and normals) for
     * {@code side} -1.
     */
    public static GearMesh gearMesh(Gear gear, Rig rig, int side, float scale) {
        float r = gear.radius() * scale;
        float h = 0.018f * scale;                       // thickness, mesh units
        int t = gear.teeth();
        float rim = r, root = r * 0.80f, bore = r * 0.60f;
        Builder b = new Builder(rig);

        // 2t half-pitch steps make one full turn; each tooth spans a face ring segment pair.
        double step = Math.PI / t;
        // Rim ring band from bore to root.
        for (int k = 0; k < 2 * t; k++) {
            double a0 = k * step, a1 = (k + 1) * step;
            b.prism(new float[] {
                polar(bore, a0)[0], polar(bore, a0)[1], polar(root, a0)[0], polar(root, a0)[1],
                polar(root, a1)[0], polar(root, a1)[1], polar(bore, a1)[0], polar(bore, a1)[1],
            }, -h / 2, h / 2, false);
        }
        // Teeth: trapezoids standing proud of the root to the rim.
        for (int i = 0; i < t; i++) {
            double c = 2 * Math.PI * i / t, tipHalf = step * 0.30, baseHalf = step * 0.55;
            // The tooth base sits slightly inside the root radius so no gap opens between tooth
            // and ring.
            float baseR = root * 0.97f;
            b.prism(new float[] {
                polar(baseR, c - baseHalf)[0], polar(baseR, c - baseHalf)[1], polar(rim, c - tipHalf)[0], polar(rim, c - tipHalf)[1],
                polar(rim, c + tipHalf)[0], polar(rim, c + tipHalf)[1], polar(baseR, c + baseHalf)[0], polar(baseR, c + baseHalf)[1],
            }, -h / 2, h / 2, false);
        }
        // Spokes: four bars from hub to bore.
        float hub = r * 0.28f, spokeW = r * 0.07f;
        for (int i = 0; i < 4; i++) {
            double c = 0.25 * Math.PI + i * 0.5 * Math.PI;
            float cx = (float) Math.cos(c), cy = (float) Math.sin(c), px = -cy, py = cx;
            // The spokes overlap the hub and the bore slightly at both ends for the same reason.
            float w = spokeW, r0 = hub * 0.80f, r1 = bore * 1.03f;
            b.prism(new float[] {
                cx * r0 - px * w, cy * r0 - py * w, cx * r1 - px * w, cy * r1 - py * w,
                cx * r1 + px * w, cy * r1 + py * w, cx * r0 + px * w, cy * r0 + py * w,
            }, -h * 0.4f, h * 0.4f, false);
        }
        // Hub plate, drawn with the hub UV.
        int hubSegments = 10;
        float[] hubRing = new float[hubSegments * 2];
        for (int i = 0; i < hubSegments; i++) {
            float[] p = polar(hub, 2 * Math.PI * i / hubSegments);
            hubRing[i * 2] = p[0]; hubRing[i * 2 + 1] = p[1];
        }
        // The hub is thicker and offset toward the back, so it stands out from the ring face.
        b.prism(hubRing, -h * 0.7f, h * 1.2f, true);

        return b.build(side);
    }

    private static float[] polar(float radius, double angle) {
        return new float[] {radius * (float) Math.cos(angle), radius * (float) Math.sin(angle)};
    }

    /** Accumulates gear triangles and UVs with outward normals. */
    private static final class Builder {
        private final Rig rig;
        private final List<float[]> verts = new ArrayList<>(); // x y z nx ny nz u v

        Builder(Rig rig) { this.rig = rig; }

        /** A prism: the polygon's two caps and its side quads. */
        void prism(float[] p, float zFront, float zBack, boolean isHub) {
            int m = p.length / 2;
            float cx = 0, cy = 0;
            for (int i = 0; i < m; i++) { cx += p[i * 2] / m; cy += p[i * 2 + 1] / m; }

            float[] fu = isHub ? rig.hubUv() : rig.faceUv(), eu = isHub ? rig.hubUv() : rig.edgeUv();
            // Fan triangulation assumes a convex polygon, which every shape passed in here is.
            for (int i = 1; i < m - 1; i++) {           // fan from vertex 0, on both caps
                triangle(new float[] {p[0], p[1], zBack, p[i * 2], p[i * 2 + 1], zBack, p[i * 2 + 2], p[i * 2 + 3], zBack}, 0, 0, 1, fu);
                triangle(new float[] {p[0], p[1], zFront, p[i * 2], p[i * 2 + 1], zFront, p[i * 2 + 2], p[i * 2 + 3], zFront}, 0, 0, -1, fu);
            }
            for (int i = 0; i < m; i++) {               // sides, outward normal flipped if inward
                int j = (i + 1) % m;
                float ax = p[i * 2], ay = p[i * 2 + 1], bx = p[j * 2], by = p[j * 2 + 1];
                float nx = by - ay, ny = ax - bx;       // edge normal (either direction)
                // Ordering-independent: the normal is flipped to point away from the polygon
                // centroid.
                if (nx * ((ax + bx) / 2 - cx) + ny * ((ay + by) / 2 - cy) < 0) { nx = -nx; ny = -ny; }
                float len = (float) Math.sqrt(nx * nx + ny * ny);
                // Degenerate edges with repeated points get no side faces.
                if (len < 1e-7f) continue;
                nx /= len; ny /= len;
                triangle(new float[] {ax, ay, zFront, bx, by, zFront, bx, by, zBack}, nx, ny, 0, eu);
                triangle(new float[] {ax, ay, zFront, bx, by, zBack, ax, ay, zBack}, nx, ny, 0, eu);
            }
        }

        private void triangle(float[] pos, float nx, float ny, float nz, float[] uv) {
            float[] e1 = {pos[3] - pos[0], pos[4] - pos[1], pos[5] - pos[2]};
            float[] e2 = {pos[6] - pos[0], pos[7] - pos[1], pos[8] - pos[2]};
            float cx = e1[1] * e2[2] - e1[2] * e2[1], cy = e1[2] * e2[0] - e1[0] * e2[2], cz = e1[0] * e2[1] - e1[1] * e2[0];
            // Triangles are emitted non-indexed, three vertices each, reordered so that the
            // geometric winding matches the normal.
            boolean winds = cx * nx + cy * ny + cz * nz >= 0;
            // Wind counter-clockwise around the given normal.
            int[] order = winds ? new int[] {0, 1, 2} : new int[] {0, 2, 1};
            for (int o : order) verts.add(new float[] {pos[o * 3], pos[o * 3 + 1], pos[o * 3 + 2], nx, ny, nz, uv[0], uv[1]});
        }

        GearMesh build(int side) {
            float[] flat = new float[verts.size() * 6], uv = new float[verts.size() * 2];
            int[] idx = new int[verts.size()];
            for (int i = 0; i < verts.size(); i++) {
                float[] v = verts.get(i);
                // Mirroring negates x of both positions and normals.
                flat[i * 6] = v[0] * side; flat[i * 6 + 1] = v[1]; flat[i * 6 + 2] = v[2];     // x -> -x for the mirrored side
                flat[i * 6 + 3] = v[3] * side; flat[i * 6 + 4] = v[4]; flat[i * 6 + 5] = v[5];
                uv[i * 2] = v[6]; uv[i * 2 + 1] = v[7];
            }
            for (int t = 0; t < idx.length; t += 3) {   // mirroring flips winding -> swap to keep it
                idx[t] = t;
                // Swapping the last two indices undoes the reversed winding that the x mirror
                // causes.
                idx[t + 1] = side < 0 ? t + 2 : t + 1;
                idx[t + 2] = side < 0 ? t + 1 : t + 2;
            }
            return new GearMesh(flat, uv, idx);
        }
    }

    /** A deterministic 0..1 hash of a position. */
    public static float hash(float x, float y, float z) {
        float q = 997f;
        // Positions are rounded to about 1/997 units before hashing, so seam copies of a vertex
        // get the same value.
        double h = Math.sin(Math.round(x * q) * 12.9898 + Math.round(y * q) * 78.233 + Math.round(z * q) * 37.719) * 43758.5453;
        return (float) (h - Math.floor(h));
    }

    /** Per-quad key in 0..1 that a glow pattern is driven by. */
    public static float glowKey(Pattern pattern, float cx, float cy, float cz, int side, float triLinear) {
        return switch (pattern) {
            case HALO, CIRCUIT, PULSE, CHASE -> triLinear; // along the arm, so the wave travels
            // The angle around the origin is turned into 0..1 turns and offset along the arm,
            // giving a spiral.
            case SWIRL -> { double ang = Math.atan2(cy, side * cx) / Math.TAU + triLinear * 0.8; yield (float) (ang - Math.floor(ang)); }
            case SHEEN -> band(cx, cy, side);            // the mirror band, so the glint travels the face
            case FLAME, FROST, BLINK, EMBER -> hash(cx, cy, cz); // per-position flicker
        };
    }

    /** The ARGB glow colour for a key at {@code time}, 0 = no glow. */
    public static int glowColor(Glow g, float key, float mask, float time) {
        if (mask <= 0.01f) return 0;
        float a, mix;
        switch (g.pattern()) {
            case FLAME -> { // two beating flickers, offset per key
                float s = (float) ((0.5 + 0.5 * Math.sin(time * 9 + key * 40))
                        * (0.55 + 0.45 * Math.sin(time * 5.3 + key * 23)));
                a = 0.3f + 0.7f * s; mix = 1 - s;
            }
            case PULSE -> { float s = (float) (0.5 + 0.5 * Math.sin(time * 3.2 - key * 7));
            a = 0.3f + 0.7f * s * s; mix = 1 - s; }
            case CHASE -> { // a travelling crest with a fading trail behind it and an occasional buzz
                // The head moves from -0.1 to 1.2 every 1.4 seconds, so the crest enters and
                // leaves the 0..1 key range fully.
                float head = (time % 1.4f) / 1.4f * 1.3f - 0.1f;
                float d = key - head;
                float core = (float) Math.exp(-(d / 0.05f) * (d / 0.05f));
                float trail = d < 0 ? (float) Math.exp(d / 0.18f) * 0.55f : 0;
                // The product of two fast sines rarely exceeds 0.82, which briefly dims the whole
                // chase as a flicker.
                float g2 = (Math.sin(time * 37.0) * Math.sin(time * 11.3) > 0.82) ? 0.35f : 1;
                a = (0.3f + core + trail) * g2; mix = Math.min(1, core);
            }
            case SHEEN -> {
                float front = (time % 4.2f) / 4.2f * 1.6f - 0.3f;
                float d = (key - front) / 0.14f;
                a = (float) Math.exp(-d * d); mix = key;
            }
            case EMBER -> {
                // Two different rates multiply into a beat, so neighbours flare out of step.
                float s = (float) (0.5 + 0.5 * Math.sin(time * 1.7 + key * 50) * Math.sin(time * 2.9 + key * 31));
                a = 0.2f + 0.8f * s * s; mix = 1 - s;
            }
            case SWIRL -> { float s = (float) (0.5 + 0.5 * Math.sin(key * Math.PI * 2 * 3 - time * 1.4));
            a = 0.25f + 0.55f * s; mix = s; }
            case BLINK -> { // on/off steps, offset per key
                long tick = (long) Math.floor(time * 1.8 + key * 7);
                // The key term decides which parity counts as on, so neighbouring quads blink out
                // of phase.
                boolean on = ((tick + (long) (key * 13)) & 1) == 0;
                a = on ? 1 : 0.12f; mix = (tick % 3) / 2f;
            }
            case CIRCUIT -> {
                double stream = key * 3 - time * 0.9;      // data flowing along the run
                stream -= Math.floor(stream);
                float bit = (float) Math.exp(-((stream - 0.5) / 0.05) * ((stream - 0.5) / 0.05));
                a = 0.25f + bit; mix = bit;
            }
            case FROST -> {
                double twinkle = Math.sin(time * 2.1 + key * 60);
                // Raising to the 24th power keeps the sparkle off most of the time; for example,
                // 0.9 gives about 0.08.
                float s = twinkle > 0 ? (float) Math.pow(twinkle, 24) : 0; // mostly off, spiking briefly
                a = 0.12f + 0.88f * s; mix = s;
            }
            case HALO -> { float s = (float) (0.5 + 0.5 * Math.sin(time * 1.6 - key * 1.5));
            a = 0.35f + 0.5f * s; mix = s; }
            default -> { a = 0; mix = 0; }
        }
        // Alpha is capped at 1 before the mask and strength scale it, and under 0.01 it gives no
        // glow.
        a = Math.min(1, a) * mask * g.strength();
        if (a < 0.01f) return 0;
        int colorA = g.colorA(), colorB = g.colorB();
        mix = Math.max(0, Math.min(1, mix));
        int r = Math.round(((colorA >> 16) & 255) + (((colorB >> 16) & 255) - ((colorA >> 16) & 255)) * mix);
        int gr = Math.round(((colorA >> 8) & 255) + (((colorB >> 8) & 255) - ((colorA >> 8) & 255)) * mix);
        int b = Math.round((colorA & 255) + ((colorB & 255) - (colorA & 255)) * mix);
        return (Math.round(a * 255) << 24) | (r << 16) | (gr << 8) | b;
    }

    /**
     * A billow offset: {@code weight} is the vertex's 0..1 distance from the body, so the body edge
     * stays put and a wave travels outward.
     */
    public static float billow(float grab, float amount, float weight, float time) {
        if (grab <= 0) return 0;
        // weight^1.5 keeps the body edge still, and the -weight*5 phase makes the wave travel
        // outward.
        return grab * amount * 0.09f * weight * (float) Math.sqrt(weight)
                * (float) Math.sin(1.5 * Math.PI * time - weight * 5);
    }

    public enum Motion {
        WRITHE,
        FLICKER,
        FLUTTER,
        FAN,
        FLOAT,
        FLEX,
        WAVE
    }

    public enum Pattern {
        FLAME,
        PULSE,
        CHASE,
        SHEEN,
        EMBER,
        SWIRL,
        BLINK,
        CIRCUIT,
        FROST,
        HALO
    }

    /** A glow: its pattern, the texel mask (hue -1 = any hue) and the two colours it blends. */
    public record Glow(Pattern pattern, float hue, float hueWidth, float minSat, float maxSat, float minVal,
            float maxVal, int colorA, int colorB, float strength) {}

    public enum Kind {
        EMBER,
        FLAME,
        SNOW,
        FEATHER,
        SPARK,
        GLITTER
    }

    public enum Source {
        ANY,
        GLOW,
        TIPS
    }

    /** A particle emitter: its kind, colour and particle count. */
    public record Particles(Kind kind, int color, int count) {}

    /** A wing's live effect: its motion, billow, glow and particles. */
    public record Effect(Motion motion, float billow, Glow glow, Source source, Particles... particles) {}

    private static Glow glow(Pattern pattern, float hueDeg, float hueWidthDeg, float minSat, float minVal, int a, int b, float strength) {
        // A negative hue means any hue passes. Degrees become 0..1 turns, and the upper saturation
        // and value limits are fixed at 1.
        return new Glow(pattern, hueDeg < 0 ? -1 : hueDeg / 360f, hueWidthDeg / 360f, minSat, 1f, minVal, 1f, a, b, strength);
    }

    private static Effect neon(int tube) {
        // A chase running from the tube colour to white, with sparks at the tips.
        return new Effect(Motion.FAN, 0f, glow(Pattern.CHASE, -1, 0, 0f, 0.15f, tube, 0xFFFFFF, 0.95f),
                Source.TIPS, new Particles(Kind.SPARK, tube, 6));
    }

    public static Effect effect(String wingId) {
        return switch (wingId) {
            case "phoenix" -> new Effect(Motion.FLICKER, 0f, glow(Pattern.FLAME, 28, 34, 0.50f, 0.45f, 0xFFD848, 0xFF3A0A, 0.85f),
                    Source.GLOW, new Particles(Kind.EMBER, 0xFF9A30, 14), new Particles(Kind.FLAME, 0xFFB040, 8));
            case "angelic" -> new Effect(Motion.FLUTTER, 0f, glow(Pattern.HALO, 47, 14, 0.35f, 0.50f, 0xFFE9A0, 0xFFFFFF, 0.90f),
                    Source.ANY, new Particles(Kind.FEATHER, 0xFFFFFF, 5), new Particles(Kind.GLITTER, 0xFFE38A, 8));
            case "raven" -> new Effect(Motion.FLUTTER, 0f,
                    new Glow(Pattern.SHEEN, -1, 0, 0f, 1f, 0.00f, 0.45f, 0x3A7BFF, 0x9A4BFF, 0.70f),
                    Source.ANY, new Particles(Kind.FEATHER, 0x1A1A24, 4));
            case "shadowfang" -> new Effect(Motion.FLEX, 1.8f, glow(Pattern.PULSE, 280, 30, 0.35f, 0.35f, 0xC070FF, 0x8030FF, 0.90f), Source.GLOW);
            case "bonedragon" -> new Effect(Motion.FLEX, 0f, glow(Pattern.PULSE, 105, 40, 0.30f, 0.35f, 0x9CFF6A, 0x3AFF40, 0.90f), Source.GLOW);
            case "cobweb" -> new Effect(Motion.FLUTTER, 1f, glow(Pattern.EMBER, 22, 20, 0.55f, 0.45f, 0xFFB040, 0xFF3A00, 0.90f),
                    Source.GLOW, new Particles(Kind.EMBER, 0xFF7A20, 10));
            case "frost" -> new Effect(Motion.FLOAT, 0f, glow(Pattern.FROST, 195, 30, 0.15f, 0.60f, 0xE0F8FF, 0x8FE4FF, 0.85f),
                    Source.ANY, new Particles(Kind.SNOW, 0xFFFFFF, 14), new Particles(Kind.GLITTER, 0xC8F0FF, 6));
            case "wraith" -> new Effect(Motion.WAVE, 0f, glow(Pattern.PULSE, 275, 40, 0.30f, 0.45f, 0xD49BFF, 0x9B4DFF, 0.60f),
                    Source.TIPS);
            case "candycane" -> new Effect(Motion.FLUTTER, 0f, glow(Pattern.BLINK, 48, 22, 0.50f, 0.60f, 0xFFE060, 0xFF3030, 0.95f),
                    Source.ANY, new Particles(Kind.SNOW, 0xFFFFFF, 12));
            case "snowdrift" -> new Effect(Motion.FLUTTER, 0f, new Glow(Pattern.FROST, -1, 0, 0f, 0.25f, 0.82f, 1f, 0xFFFFFF, 0xCFEFFF, 0.80f),
                    Source.ANY, new Particles(Kind.SNOW, 0xFFFFFF, 18), new Particles(Kind.GLITTER, 0xE0F6FF, 6));
            case "neon", "neon_white" -> neon(0xFFFFFF);
            case "neon_cyan" -> neon(0x40F0FF);
            case "neon_pink" -> neon(0xFF5AC8);
            case "neon_purple" -> neon(0xB45AFF);
            case "neon_red" -> neon(0xFF4040);
            case "scifi_circuit" -> new Effect(Motion.FAN, 0f, glow(Pattern.CIRCUIT, 188, 26, 0.35f, 0.40f, 0x5CF4FF, 0xFFFFFF, 0.95f),
                    Source.GLOW, new Particles(Kind.SPARK, 0x5CF4FF, 5));
            case "ice_star" -> new Effect(Motion.FLOAT, 0f, new Glow(Pattern.FROST, -1, 0, 0f, 0.35f, 0.78f, 1f, 0xE6F8FF, 0xA8E6FF, 0.80f),
                    Source.ANY, new Particles(Kind.GLITTER, 0xD8F4FF, 12), new Particles(Kind.SNOW, 0xFFFFFF, 6));
            case "nebula" -> new Effect(Motion.FLOAT, 0f, glow(Pattern.SWIRL, -1, 0, 0f, 0f, 0xA060FF, 0x4A8CFF, 0.55f),
                    Source.ANY, new Particles(Kind.GLITTER, 0xE0D0FF, 10));
            case "katana" -> new Effect(Motion.FAN, 0f, null, Source.TIPS, new Particles(Kind.SPARK, 0xFFFFFF, 3));
            default -> null;
        };
    }

    /**
     * How strongly a texel takes the glow, 0..1: a soft window on its saturation and value and,
     * unless the glow's hue is negative, on its hue.
     */
    public static float mask(Glow glow, int argb) {
        float r = ((argb >> 16) & 255) / 255f;
        float g = ((argb >> 8) & 255) / 255f;
        float b = (argb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        // Black has no saturation instead of dividing by zero.
        float sat = max <= 0f ? 0f : (max - min) / max;
        float hue = 0f;
        if (max > min) {
            if (max == r) {
                hue = (g - b) / (max - min) / 6f;
            } else if (max == g) {
                hue = (2f + (b - r) / (max - min)) / 6f;
            } else {
                hue = (4f + (r - g) / (max - min)) / 6f;
            }
            if (hue < 0f) hue += 1f;
        }
        // Each limit is a soft window 0.08 wide, centred on the edge, so a texel at exactly minSat
        // scores 0.5.
        float m = ramp(sat, glow.minSat(), 0.08f) * ramp(glow.maxSat(), sat, 0.08f) * ramp(max, glow.minVal(), 0.08f)
                * ramp(glow.maxVal(), max, 0.08f);
        if (glow.hue() >= 0f) {
            float d = Math.abs(hue - glow.hue());
            d = Math.min(d, 1f - d); // hue distance wraps around
            m *= ramp(glow.hueWidth(), d, 0.03f);
        }
        return m;
    }

    /** Smoothstep of {@code value} across {@code edge}, {@code soft} wide. */
    private static float ramp(float value, float edge, float soft) {
        // The +0.5 centres the ramp on the edge: value = edge gives 0.5.
        float x = Math.max(0f, Math.min(1f, (value - edge) / soft + 0.5f));
        return x * x * (3f - 2f * x);
    }

    public static int cell(Kind kind) {
        return switch (kind) {
            case EMBER, SNOW -> CELL_GLOW;
            case FLAME -> CELL_FLAME;
            case FEATHER -> CELL_FEATHER;
            case SPARK, GLITTER -> CELL_SPARKLE;
        };
    }

    /**
     * Particle {@code index} of an emitter at a time: out[0] the source index, then x/y/z offset,
     * size, alpha and turn.
     */
    public static void particle(Particles p, int index, int half, float timeSeconds, int sources, float[] out) {
        float life = switch (p.kind()) {
            case EMBER -> 1.6f;
            case FLAME -> 0.55f;
            case SNOW -> 2.6f;
            case FEATHER -> 3.2f;
            case SPARK -> 0.6f;
            case GLITTER -> 0.9f;
        };
        // Particles are staggered evenly by index across the life cycle, and the second half is
        // offset by 0.37 so the two halves differ.
        double t = timeSeconds / life + (index + 0.5) / p.count() + half * 0.37;
        long cycle = (long) Math.floor(t);
        float l = (float) (t - cycle);
        // The hashes change once per life cycle, so each respawn picks a new source and scatter.
        double h1 = Math.sin(cycle * 127.1 + index * 311.7 + half * 74.7 + p.kind().ordinal() * 19.3) * 43758.5453;
        h1 -= Math.floor(h1);
        double h2 = Math.sin(cycle * 269.5 + index * 183.3 + half * 246.1) * 43758.5453;
        h2 -= Math.floor(h2);
        // The source index is in 0..sources-1 while h1 stays below 1.
        out[0] = (int) (h1 * sources);
        float wobble = (float) Math.sin(l * 9f + h2 * 20.0);
        // Alpha rises and falls as a half sine over the life, reaching 0 at spawn and at death.
        float rise = (float) Math.sin(Math.PI * l);
        switch (p.kind()) {
            case EMBER -> set(out, wobble * 0.04f, -0.38f * l, 0.12f * l, 0.04f * (1f - 0.5f * l), rise, 0f);
            case FLAME -> set(out, 0f, -0.12f * l, 0.02f, 0.1f * (1f - l * 0.6f), rise, (float) (h2 - 0.5) * 0.6f);
            case SNOW -> set(out, 0.06f * (float) Math.sin(l * 6f + h2 * 9.0), 0.55f * l, 0.08f * l,
                    0.03f + 0.015f * (float) h2, rise, 0f);
            case FEATHER -> set(out, 0.14f * (float) Math.sin(l * 5f + h2 * 9.0), 0.5f * l, 0.12f * l, 0.09f, rise,
                    0.8f * (float) Math.sin(l * 4f + h2 * 7.0));
            case SPARK -> {
                double angle = h2 * Math.PI * 2;
                set(out, (float) Math.cos(angle) * 0.28f * l, (float) Math.sin(angle) * 0.28f * l, 0.1f * l,
                        0.035f * (1f - l), 1f - l, (float) angle);
            }
            case GLITTER -> set(out, 0f, 0f, 0.03f, 0.05f * rise * rise, rise, l * 2f);
        }
    }

    private static void set(float[] out, float dx, float dy, float dz, float size, float alpha, float turn) {
        out[1] = dx;
        out[2] = dy;
        out[3] = dz;
        out[4] = size;
        out[5] = alpha;
        out[6] = turn;
    }
}
