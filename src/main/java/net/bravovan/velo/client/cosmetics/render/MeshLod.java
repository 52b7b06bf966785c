/*
 * Reduces a wearable mesh to a triangle budget and turns triangle index lists into four-index
 * quads. simplify measures the mesh's bounding box, then calls cluster with ever larger cells
 * until the triangle count fits. cluster merges vertices that share a grid cell and a rounded
 * texture coordinate into averaged vertices, and it drops triangles that collapse or repeat. quads
 * and quadIndices memoize buildQuads in two weak maps, so repeated draws of the same mesh or index
 * array reuse one result. Vertices are flat float arrays of eight floats each: position at 0–2,
 * normal at 3–5 and texture coordinate at 6–7.
 */
package net.bravovan.velo.client.cosmetics.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.emotes.EmoteProps;

/**
 * Level-of-detail geometry for wearables: collapses a mesh by clustering
 * nearby vertices on a progressively coarser grid until it fits a triangle
 * budget. Also turns triangle lists into quad index lists, cached weakly.
 */
@Environment(EnvType.CLIENT)
public final class MeshLod {

    /**
     * Maps a mesh to its quad index list. Weak keys let an entry disappear once the mesh is no
     * longer referenced elsewhere, and the synchronized wrapper serializes each single get and
     * put.
     */
    private static final Map<EmoteProps.Mesh, int[]> QUADS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private MeshLod() {
    }

    /**
     * Simplified copy of {@code mesh} with at most {@code budget} triangles.
     * Returns the original mesh when it is already within budget.
     */
    public static EmoteProps.Mesh simplify(EmoteProps.Mesh mesh, int budget) {
        final int[] tris = mesh.triangles();
        // The triangle count is the index count divided by three. A mesh already at or under
        // budget comes back as the same instance, not a copy.
        if (tris.length / 3 <= budget) {
            return mesh;
        }
        final float[] v = mesh.vertices();
        final int n = v.length / 8;
        float minX = Float.MAX_VALUE;
        float minY = minX;
        float minZ = minX;
        float maxX = -Float.MAX_VALUE;
        float maxY = maxX;
        float maxZ = maxX;
        // Builds an axis-aligned bounding box over all n vertices from the position floats at
        // offsets 0, 1 and 2 of each 8-float vertex.
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, v[i * 8]);
            maxX = Math.max(maxX, v[i * 8]);
            minY = Math.min(minY, v[i * 8 + 1]);
            maxY = Math.max(maxY, v[i * 8 + 1]);
            minZ = Math.min(minZ, v[i * 8 + 2]);
            maxZ = Math.max(maxZ, v[i * 8 + 2]);
        }
        // The longest box side sets the cell size, so cells are cubes: with extent 16 and grid
        // 160, each cell is 0.1 units wide.
        final float extent = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));

        EmoteProps.Mesh best = mesh;
        // Grid divisions shrink by 15% per step with truncation: 160, 136, 115, 97, 82 and so on
        // down to 11 and 9, then 7 ends the loop. Each step makes the cells larger, so more
        // vertices merge.
        for (int grid = 160; grid >= 8; grid = (int) (grid * 0.85f)) {
            final EmoteProps.Mesh candidate = cluster(v, tris, n, minX, minY, minZ, extent / grid);
            // best always holds the latest candidate. When even grid 9 exceeds the budget, the
            // coarsest result is returned rather than the original mesh.
            best = candidate;
            if (candidate.triangles().length / 3 <= budget) {
                break;
            }
        }
        return best;
    }

    /** Triangle indices of the mesh as quads (4 per quad). Cached weakly per mesh. */
    public static int[] quads(EmoteProps.Mesh mesh) {
        // Check-then-put is not atomic. Two threads that miss at the same time both compute a
        // list, and the later put wins.
        final int[] cached = QUADS.get(mesh);
        if (cached != null) {
            return cached;
        }
        // Delegates to quadIndices, which adds its own cache keyed by the triangle array.
        final int[] result = quadIndices(mesh.triangles());
        QUADS.put(mesh, result);
        return result;
    }

    /**
     * Keyed by the int[] itself. Arrays compare by identity, so a copy with equal contents misses
     * the cache and builds its own entry.
     */
    private static final Map<int[], int[]> QUAD_INDICES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Triangle indices as quads (4 per quad): triangles sharing an edge in
     * opposite directions merge into one quad; unpaired triangles repeat their
     * last vertex. Cached weakly per index array.
     */
    public static int[] quadIndices(int[] t) {
        final int[] cached = QUAD_INDICES.get(t);
        if (cached != null) {
            return cached;
        }
        final int[] built = buildQuads(t);
        QUAD_INDICES.put(t, built);
        return built;
    }

    /**
     * Greedily pairs triangles in index order when they share an edge traversed in opposite
     * directions. Each output group holds four indices, so the result has at most count * 4
     * entries and is trimmed at the end.
     */
    private static int[] buildQuads(int[] t) {
        final int count = t.length / 3;
        // Maps each directed edge to a triangle index. When several triangles use the same
        // directed edge, the highest index overwrites the others.
        final Map<Long, Integer> edges = new HashMap<>(count * 4);
        for (int i = 0; i < count; i++) {
            for (int e = 0; e < 3; e++) {
                edges.put(edgeKey(t[i * 3 + e], t[i * 3 + (e + 1) % 3]), i);
            }
        }
        final boolean[] used = new boolean[count];
        final int[] q = new int[count * 4];
        int m = 0;
        for (int i = 0; i < count; i++) {
            if (used[i]) {
                continue;
            }
            // Marking i before the search keeps it from pairing with itself and from being reused
            // by a later triangle.
            used[i] = true;
            int found = -1;
            // For edge p→qv of triangle i, with w as its third vertex, a partner must own the
            // reversed edge qv→p and still be unpaired. The loop stops at the first such partner.
            for (int e = 0; e < 3 && found < 0; e++) {
                final int p = t[i * 3 + e];
                final int qv = t[i * 3 + (e + 1) % 3];
                final int w = t[i * 3 + (e + 2) % 3];
                final Integer j = edges.get(edgeKey(qv, p));
                if (j == null || used[j]) {
                    continue;
                }
                // other is the partner's vertex off the shared edge. If none is found, or it
                // equals w, the pair is not a proper quad and the next edge is tried.
                int other = -1;
                for (int k = 0; k < 3; k++) {
                    final int v = t[j * 3 + k];
                    if (v != p && v != qv) {
                        other = v;
                    }
                }
                if (other < 0 || other == w) {
                    continue;
                }
                used[j] = true;
                found = j;
                // The order qv, w, p, other follows triangle i's winding from qv to p, then the
                // partner's winding from p back to qv. Example: i = (0,1,2) and partner (1,0,3)
                // match on edge 0→1 and give quad 1,2,0,3.
                q[m++] = qv;
                q[m++] = w;
                q[m++] = p;
                q[m++] = other;
            }
            if (found < 0) {
                q[m++] = t[i * 3];
                q[m++] = t[i * 3 + 1];
                q[m++] = t[i * 3 + 2];
                q[m++] = t[i * 3 + 2]; // degenerate quad for an unpaired triangle
            }
        }
        return java.util.Arrays.copyOf(q, m);
    }

    private static long edgeKey(int p, int q) {
        // Packs p into the high 32 bits and q into the low 32. The mask stops a negative q from
        // sign-extending over p, and (1,2) and (2,1) give distinct keys.
        return ((long) p << 32) | (q & 0xffffffffL);
    }

    // quad [q, w, p, o] when the two wound triangles share directed edge p→q; else null
    private static int[] pair(int a, int b, int c, int d, int e, int f) {
        final int[] t1 = {a, b, c};
        final int[] t2 = {d, e, f};
        for (int r = 0; r < 3; r++) {
            final int w = t1[r];
            final int p = t1[(r + 1) % 3];
            final int q = t1[(r + 2) % 3];
            for (int s = 0; s < 3; s++) {
                if (t2[s] == q && t2[(s + 1) % 3] == p) {
                    final int o = t2[(s + 2) % 3];
                    if (o == w || o == p || o == q) {
                        return null;
                    }
                    return new int[] {q, w, p, o};
                }
            }
        }
        return null;
    }

    /**
     * Assigns each vertex to a cell of a grid anchored at the box minimum, split further by
     * texture coordinate. Each cluster becomes one vertex that averages all eight floats of its
     * members, and triangles are rewritten to cluster indices.
     */
    private static EmoteProps.Mesh cluster(
            float[] v, int[] tris, int n, float ox, float oy, float oz, float cell) {
        final Map<Long, Integer> clusters = new HashMap<>();
        final int[] remap = new int[n];
        final List<float[]> sums = new ArrayList<>();
        final List<Integer> counts = new ArrayList<>();

        for (int i = 0; i < n; i++) {
            final int o = i * 8;
            // Cell indices count whole cells from the box origin, and floor keeps boundary points
            // in the lower cell. With cell 0.1, an x that is 0.25 above the minimum lands in cell
            // 2.
            final long cx = (long) Math.floor((v[o] - ox) / cell);
            final long cy = (long) Math.floor((v[o + 1] - oy) / cell);
            final long cz = (long) Math.floor((v[o + 2] - oz) / cell);
            final long cu = Math.round(v[o + 6] * 16f); // keep texture seams apart
            final long cv = Math.round(v[o + 7] * 16f);
            // Folds the position cell and both texture coordinates, rounded to 1/16 steps, into
            // one long key. Vertices that share a cell but round to different UV steps stay in
            // separate clusters.
            final long key = (((cx * 4099 + cy) * 4099 + cz) * 1031 + cu) * 1031 + cv;
            Integer c = clusters.get(key);
            if (c == null) {
                // New clusters take the next index in first-seen order, so indices are dense from
                // 0 and sums and counts stay aligned.
                c = sums.size();
                clusters.put(key, c);
                sums.add(new float[8]);
                counts.add(0);
            }
            final float[] s = sums.get(c);
            for (int k = 0; k < 8; k++) {
                s[k] += v[o + k];
            }
            counts.set(c, counts.get(c) + 1);
            remap[i] = c;
        }

        final float[] out = new float[sums.size() * 8];
        for (int c = 0; c < sums.size(); c++) {
            final float[] s = sums.get(c);
            final float count = counts.get(c);
            for (int k = 0; k < 8; k++) {
                // Each cluster vertex is the plain mean of its members. The count is at least one,
                // because a cluster is created only for a vertex that is then added to it.
                out[c * 8 + k] = s[k] / count;
            }
            float nx = out[c * 8 + 3];
            float ny = out[c * 8 + 4];
            float nz = out[c * 8 + 5];
            // Averaged unit normals come out shorter than one, so they are rescaled. A near-zero
            // sum, such as from opposite normals, is left unchanged.
            final float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 1.0e-6f) {
                out[c * 8 + 3] = nx / len;
                out[c * 8 + 4] = ny / len;
                out[c * 8 + 5] = nz / len;
            }
        }

        // Drop degenerate and duplicate triangles; min vertex leads so winding survives.
        final Set<Long> seen = new HashSet<>();
        final int[] kept = new int[tris.length];
        int m = 0;
        for (int t = 0; t < tris.length; t += 3) {
            final int a = remap[tris[t]];
            final int b = remap[tris[t + 1]];
            final int c = remap[tris[t + 2]];
            // A triangle with two corners in one cluster has collapsed to a line or a point and is
            // dropped.
            if (a == b || b == c || a == c) {
                continue;
            }
            final int lo = Math.min(a, Math.min(b, c));
            final int first = lo == a ? 0 : lo == b ? 1 : 2;
            final int[] tri = {a, b, c};
            // Example: (5,2,9) and (9,5,2) both key as 2,9,5, so the second is dropped. (2,5,9)
            // has the reverse winding, keys differently and is kept. Kept triangles are written in
            // their original order.
            final long id = (tri[first] * 2000003L + tri[(first + 1) % 3]) * 2000003L
                    + tri[(first + 2) % 3];
            if (seen.add(id)) {
                kept[m++] = a;
                kept[m++] = b;
                kept[m++] = c;
            }
        }

        // kept is sized for the case where nothing is dropped, and it is trimmed to m.
        return new EmoteProps.Mesh(out, java.util.Arrays.copyOf(kept, m));
    }

}
