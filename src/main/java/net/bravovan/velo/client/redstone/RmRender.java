package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.bravovan.velo.client.render.gizmo.DrawStyle;
import net.bravovan.velo.client.render.gizmo.GizmoDrawing;
import net.minecraft.class_238;

/** Gizmo rendering for redstone mode: selection, clipboard and move/stack ghosts, placements, wiring previews. */
public final class RmRender {

    private static final int MAX_VOXELS = 12_000;
    private static final Map<Clip, int[]> SURFACES = new IdentityHashMap<>();

    private RmRender() {}

    private static void outline(double x0, double y0, double z0, double x1, double y1, double z1, int color, float width) {
        GizmoDrawing.box(new class_238(x0, y0, z0, x1, y1, z1), DrawStyle.stroked(color, width)).ignoreOcclusion();
    }

    private static void fill(double x0, double y0, double z0, double x1, double y1, double z1, int color) {
        GizmoDrawing.box(new class_238(x0, y0, z0, x1, y1, z1), DrawStyle.filled(color)).ignoreOcclusion();
    }

    private static void outlineOccluded(double x0, double y0, double z0, double x1, double y1, double z1, int color, float width) {
        GizmoDrawing.box(new class_238(x0, y0, z0, x1, y1, z1), DrawStyle.stroked(color, width));
    }

    private static void fillOccluded(double x0, double y0, double z0, double x1, double y1, double z1, int color) {
        GizmoDrawing.box(new class_238(x0, y0, z0, x1, y1, z1), DrawStyle.filled(color));
    }

    // ---- ghost blocks and diff colors ----

    private static final int MAX_GHOST_BLOCKS = 8000;
    private static final int WRONG_BLOCK = 0x66FF2A2A;  // red: a different block is in the way
    private static final int WRONG_STATE = 0x66FFD21E;  // yellow: correct block, wrong state
    private static final int EXTRA = 0x66FF5AD2;        // pink: block here shouldn't be

    // nearest missing blocks from the last placement scan
    private static volatile List<Object[]> ghostBlocks = List.of();

    static List<Object[]> ghostBlocks() { return ghostBlocks; }

    /** World-space gizmo pass. */
    public static void world() {
        // dust analyzer: stubs on every flagged block regardless of mode
        if (DustAnalyzer.visible()) {
            for (int[] p : DustAnalyzer.flagged()) {
                // Analyzer stubs are drawn before the mode check, so they show even when redstone
                // mode is off.
                fill(p[0] + 0.05, p[1], p[2] + 0.05, p[0] + 0.95, p[1] + 0.08, p[2] + 0.95, 0xA0FF3060);
            }
        }
        if (!RedstoneMode.active()) return;

        placements();

        int[] b = RmState.box();
        if (b != null) {
            outline(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1, 0xFF4FD8FF, 2.5f);
            fill(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1, 0x124FD8FF);
        }
        if (RmState.cornerA != null) {
            int[] a = RmState.cornerA;
            outline(a[0] - 0.02, a[1] - 0.02, a[2] - 0.02, a[0] + 1.02, a[1] + 1.02, a[2] + 1.02, 0xFF6FE39A, 3f);
        }
        if (RmState.cornerB != null) {
            int[] c = RmState.cornerB;
            outline(c[0] - 0.02, c[1] - 0.02, c[2] - 0.02, c[0] + 1.02, c[1] + 1.02, c[2] + 1.02, 0xFFFFA040, 3f);
        }

        // looping clock frame
        int[] tl = Timeline.box();
        if (tl != null) {
            int color = Timeline.phase() == Timeline.Phase.RECORDING ? 0xFFFF4060 : 0xFFC080FF;
            outline(tl[0] - .05, tl[1] - .05, tl[2] - .05, tl[3] + 1.05, tl[4] + 1.05, tl[5] + 1.05, color, 3f);
        }

        // pending paste placement
        if (RmState.pasting) {
            Clip clip = RmOps.clipboard();
            if (clip != null) {
                Clip turned = turned(clip, RmState.pasteRotation, RmState.pasteMirror);
                int[] origin = RmInput.pasteOrigin(turned);
                if (origin != null) {
                    ghost(turned, origin[0], origin[1], origin[2], 0x90);
                    outline(origin[0], origin[1], origin[2], origin[0] + turned.sx, origin[1] + turned.sy, origin[2] + turned.sz, 0xFFFFD84A, 2f);
                }
            }
        } else if (RedstoneMode.toolHeld() && b != null) {
            // preview of the held tool applied to the current selection
            switch (RmState.tool) {
                case MOVE, COPY -> previewMove(b);
                case STACK -> previewStack(b);
                default -> { }
            }
        }

        if (RmState.tool == RmState.Tool.WIRE || RmState.tool == RmState.Tool.WATER) previewWiring();
    }

    private static Clip lastSource, lastTurned;
    private static int lastRotation;
    private static boolean lastMirror;

    /** Caches the transformed clip so it is only rebuilt when the clip, rotation or mirror changes. */
    private static Clip turned(Clip clip, int rotation, boolean mirror) {
        // The cache is keyed by clip identity, so a clip changed in place without a new instance
        // keeps its old transformed copy.
        if (clip != lastSource || rotation != lastRotation || mirror != lastMirror) {
            lastSource = clip;
            lastRotation = rotation;
            lastMirror = mirror;
            lastTurned = clip.transformed(rotation, mirror);
        }
        return lastTurned;
    }

    /**
     * The clip cells that can be seen (non-air with an air face or on the clip edge), flattened as
     * { x, y, z, rgb } and cached per clip; each distinct block state is colored once.
     */
    private static int[] surface(Clip clip) {
        int[] cached = SURFACES.get(clip);
        if (cached != null) return cached;
        // The surface cache is keyed by identity and cleared wholesale after 16 entries, which
        // bounds memory as new clips are made for every transform and capture.
        if (SURFACES.size() > 16) SURFACES.clear();
        Object level = RmWorld.clientLevel();
        List<int[]> cells = new ArrayList<>();
        Map<Object, Integer> colors = new IdentityHashMap<>();
        // The 48,000 cell cap is only checked per x slice, so the list can exceed it by up to one
        // slice of cells.
        for (int x = 0; x < clip.sx && cells.size() < 48_000; x++)
            for (int y = 0; y < clip.sy; y++)
                for (int z = 0; z < clip.sz; z++) {
                    Object state = clip.states[clip.index(x, y, z)];
                    if (RmWorld.isAir(state)) continue;
                    if (exposed(clip, x, y, z)) {
                        int rgb = colors.computeIfAbsent(state,
                                s -> level == null ? 0x808080 : RmWorld.mapColor(level, s, 0, 64, 0));
                        cells.add(new int[]{ x, y, z, rgb == 0 ? 0x808080 : rgb });
                    }
                }
        int[] flat = new int[cells.size() * 4];
        for (int i = 0; i < cells.size(); i++) System.arraycopy(cells.get(i), 0, flat, i * 4, 4);
        SURFACES.put(clip, flat);
        return flat;
    }

    private static boolean exposed(Clip clip, int x, int y, int z) {
        // Cells on the clip boundary count as exposed without checking neighbors, which also keeps
        // the neighbor lookups below in range.
        if (x == 0 || y == 0 || z == 0 || x == clip.sx - 1 || y == clip.sy - 1 || z == clip.sz - 1) return true;
        return RmWorld.isAir(clip.states[clip.index(x + 1, y, z)]) || RmWorld.isAir(clip.states[clip.index(x - 1, y, z)])
                || RmWorld.isAir(clip.states[clip.index(x, y + 1, z)]) || RmWorld.isAir(clip.states[clip.index(x, y - 1, z)])
                || RmWorld.isAir(clip.states[clip.index(x, y, z + 1)]) || RmWorld.isAir(clip.states[clip.index(x, y, z - 1)]);
    }

    /** Translucent colored fill of a clip's exposed cells. */
    private static void ghost(Clip clip, int ox, int oy, int oz, int alpha) {
        int[] cells = surface(clip);
        int count = Math.min(cells.length / 4, MAX_VOXELS);
        for (int i = 0; i < count; i++) {
            int x = ox + cells[i * 4], y = oy + cells[i * 4 + 1], z = oz + cells[i * 4 + 2];
            int color = (alpha << 24) | cells[i * 4 + 3];
            fill(x + 0.04, y + 0.04, z + 0.04, x + 0.96, y + 0.96, z + 0.96, color);
        }
    }

    // ---- move/stack ghosts ----

    private static Clip moveSource;

    private static int[] moveSourceAABB;

    private static void previewMove(int[] b) {
        if (!RmState.moveActive()) return;
        // The captured source is only rebuilt when the selection box changes, not when blocks
        // inside it change.
        if (moveSource == null || moveSourceAABB == null || !Arrays.equals(moveSourceAABB, b)) {
            moveSourceAABB = b.clone();
            moveSource = captureClient(b);
        }
        if (moveSource == null) return;
        Clip turned = turned(moveSource, RmState.moveRotation, RmState.moveMirror);
        int[] s = RmState.size();
        // The rotated ghost is centered on the selection in x and z; e.g. a 5 wide box turned to 3
        // wide shifts it by (5 - 3) / 2 = 1.
        int nx = b[0] + RmState.moveOffset[0] + (s[0] - turned.sx) / 2;
        int ny = b[1] + RmState.moveOffset[1];
        int nz = b[2] + RmState.moveOffset[2] + (s[2] - turned.sz) / 2;
        ghost(turned, nx, ny, nz, 0x90);
        outline(nx, ny, nz, nx + turned.sx, ny + turned.sy, nz + turned.sz, 0xFFFFD84A, 2.5f);
    }

    private static final int MAX_GHOST_CLIP = 512; // cap on outlines drawn by the stack preview

    private static void previewStack(int[] b) {
        if (RmState.stackCopies() == 0) return;
        if (moveSource == null || moveSourceAABB == null || !Arrays.equals(moveSourceAABB, b)) {
            moveSourceAABB = b.clone();
            moveSource = captureClient(b);
        }
        int[] s = RmState.size();
        int[] c = RmState.stack;
        int ghosts = 0;
        int outlines = 0;
        for (int i = 0; i <= Math.abs(c[0]); i++)
            for (int j = 0; j <= Math.abs(c[1]); j++)
                for (int k = 0; k <= Math.abs(c[2]); k++) {
                    if (i == 0 && j == 0 && k == 0) continue;
                    // The post-increment lets MAX_GHOST_CLIP + 1 copies draw before returning;
                    // only the first 8 copies also get a filled ghost.
                    if (outlines++ > MAX_GHOST_CLIP) return;
                    // Each copy steps one full selection size along the sign of the stack count,
                    // so negative counts stack toward lower coordinates.
                    int x = b[0] + Integer.signum(c[0]) * s[0] * i;
                    int y = b[1] + Integer.signum(c[1]) * s[1] * j;
                    int z = b[2] + Integer.signum(c[2]) * s[2] * k;
                    if (moveSource != null && ghosts++ < 8) ghost(moveSource, x, y, z, 0x70);
                    outline(x, y, z, x + s[0], y + s[1], z + s[2], 0xFFFFD84A, 2f);
                }
    }

    private static Clip captureClient(int[] b) {
        Object level = RmWorld.clientLevel();
        // The volume is computed in long so very large selections cannot overflow before the
        // 400,000 limit is checked.
        long volume = (long) (b[3] - b[0] + 1) * (b[4] - b[1] + 1) * (b[5] - b[2] + 1);
        // Above the limit no capture is made and only outlines are drawn.
        if (level == null || volume > 400_000) return null; // volume box carries the visual instead
        Clip clip = new Clip(b[3] - b[0] + 1, b[4] - b[1] + 1, b[5] - b[2] + 1);
        for (int x = 0; x < clip.sx; x++)
            for (int y = 0; y < clip.sy; y++)
                for (int z = 0; z < clip.sz; z++)
                    clip.states[clip.index(x, y, z)] = RmWorld.state(level, b[0] + x, b[1] + y, b[2] + z);
        return clip;
    }

    // ---- placement ghosts with diff coloring ----
    // The diff scan runs on every 8th call; its results are drawn on every call.

    // results of the last scan
    private static List<float[]> placementVoxels = List.of();
    private static List<float[]> fluidCells = List.of();
    private static int placementTicks;

    private static void placements() {
        List<Placements.Placement> list = Placements.all();
        if (list.isEmpty()) {
            placementVoxels = List.of();
            fluidCells = List.of();
            ghostBlocks = List.of();
            return;
        }
        boolean through = RmSettings.get().bordersThroughBlocks;
        // the placement being moved is drawn on every call, outside the scan
        Placements.Placement following = Placements.following();
        if (following != null) {
            Clip v = following.view();
            ghost(v, following.x, following.y, following.z, 0x80);
            border(through, following.x, following.y, following.z,
                    following.x + v.sx, following.y + v.sy, following.z + v.sz, 0xFFFFD84A, 2f);
        }
        // The world diff is expensive, so it only reruns on every 8th call; between scans the
        // previous voxels, fluid cells and ghost blocks are redrawn as they are.
        if (++placementTicks % 8 == 0) placementVoxels = collectPlacements(list);
        int outlined = 0;
        for (float[] v : placementVoxels) {
            int color = (int) v[3];
            fillOccluded(v[0] - 0.01, v[1] - 0.01, v[2] - 0.01, v[0] + 1.01, v[1] + 1.01, v[2] + 1.01, color);
            if (outlined++ < 3000)
                outlineOccluded(v[0] - 0.01, v[1] - 0.01, v[2] - 0.01, v[0] + 1.01, v[1] + 1.01, v[2] + 1.01, color | 0xff000000, 2f);
        }
        for (float[] f : fluidCells) {
            fillOccluded(f[0] + 0.02, f[1], f[2] + 0.02, f[0] + 0.98, f[1] + f[4], f[2] + 0.98, (int) f[3]);
            flowArrow(f);
        }
        for (Placements.Placement p : list) {
            // Unlocked placements draw no border here; the one being moved is drawn above on every
            // call.
            if (!p.visible || !p.locked) continue;
            Clip v = p.view();
            int color = p.outlineOnly ? 0xFF4FD8FF : p == Placements.selected()
                    ? 0xFFFF8040 : 0x80FF8040;
            border(through, p.x, p.y, p.z, p.x + v.sx, p.y + v.sy, p.z + v.sz, color, p.outlineOnly ? 3f : 2f);
        }
    }

    /** Selection borders: see-through by setting, occlusion-tested otherwise. */
    private static void border(boolean through, double x0, double y0, double z0, double x1, double y1, double z1, int color, float width) {
        if (through) outline(x0, y0, z0, x1, y1, z1, color, width);
        else outlineOccluded(x0, y0, z0, x1, y1, z1, color, width);
    }

    /**
     * Flow marker for a fluid cell: a vertical cross for falling fluid, otherwise a row of
     * dots and a bar pointing along the flow direction.
     */
    private static void flowArrow(float[] f) {
        int color = ((int) f[3] & 0xFFFFFF) | 0xE0000000;
        double top = f[1] + f[4] + 0.01;
        if (f[7] > 0) {
            // falling column: vertical cross
            fillOccluded(f[0] + 0.46, f[1] + 0.05, f[2] - 0.001, f[0] + 0.54, f[1] + 0.95, f[2] + 1.001, color);
            fillOccluded(f[0] - 0.001, f[1] + 0.05, f[2] + 0.46, f[0] + 1.001, f[1] + 0.95, f[2] + 0.54, color);
            return;
        }
        double dx = f[5], dz = f[6];
        if (dx == 0 && dz == 0) return;
        double cx = f[0] + 0.5, cz = f[2] + 0.5;
        // dots along the flow
        for (int i = 0; i < 4; i++) {
            // Dots sit at t = -0.30, -0.17, -0.04 and 0.09 along the flow, and the bar at 0.24
            // marks the downstream end.
            double t = -0.30 + i * 0.13;
            double px = cx + dx * t, pz = cz + dz * t;
            fillOccluded(px - 0.05, top, pz - 0.05, px + 0.05, top + 0.02, pz + 0.05, color);
        }
        // lateral arrow-head bar at the downstream end
        double hx = cx + dx * 0.24, hz = cz + dz * 0.24;
        // The bar spans across the flow: east-west flow gives a 0.06 by 0.26 half size, wide in z.
        double sx = Math.abs(dz) * 0.20 + 0.06, sz = Math.abs(dx) * 0.20 + 0.06;
        fillOccluded(hx - sx, top, hz - sz, hx + sx, top + 0.02, hz + sz, color);
    }

    /**
     * Diffs the visible placements against the client world near the player: wrong and extra
     * blocks become colored voxels, missing fluids become fluid cells, and missing blocks become
     * ghost blocks (the nearest MAX_GHOST_BLOCKS are kept).
     */
    private static List<float[]> collectPlacements(List<Placements.Placement> list) {
        Object level = RmWorld.clientLevel();
        int[] player = RmWorld.playerBlock();
        if (level == null || player == null) {
            ghostBlocks = List.of();
            return List.of();
        }
        List<float[]> out = new ArrayList<>();
        List<Object[]> ghosts = new ArrayList<>();
        List<float[]> fluids = new ArrayList<>();
        boolean showFluids = RmSettings.get().showFluids;
        int radius = 40;
        for (Placements.Placement p : list) {
            if (!p.visible || !p.locked || p.outlineOnly) continue;
            Clip v = p.view();
            // The loop bounds clip each placement to a cube of radius 40 around the player, so
            // large schematics far away cost nothing; if the player is outside, the min/max bounds
            // cross and the loops do not run.
            int x0 = Math.max(0, player[0] - radius - p.x), x1 = Math.min(v.sx - 1, player[0] + radius - p.x);
            int y0 = Math.max(0, player[1] - radius - p.y), y1 = Math.min(v.sy - 1, player[1] + radius - p.y);
            int z0 = Math.max(0, player[2] - radius - p.z), z1 = Math.min(v.sz - 1, player[2] + radius - p.z);
            // MAX_VOXELS caps the diff voxels across all placements, so later placements in the
            // list can get none once earlier ones fill the budget.
            for (int x = x0; x <= x1 && out.size() < MAX_VOXELS; x++)
                for (int y = y0; y <= y1 && out.size() < MAX_VOXELS; y++)
                    for (int z = z0; z <= z1 && out.size() < MAX_VOXELS; z++) {
                        if (!p.shows(x, y, z)) continue;
                        Object want = v.states[v.index(x, y, z)];
                        Object have = RmWorld.state(level, p.x + x, p.y + y, p.z + z);
                        // Identity comparison is enough for equal states only if block states are
                        // shared instances; sameFunction then forgives differences in transient
                        // properties.
                        if (want == have || sameFunction(want, have)) continue;
                        boolean wantAir = RmWorld.isAir(want);
                        // Air wanted and air present is a match even when the two air states
                        // differ, so cave or void air is not flagged as extra.
                        if (wantAir && RmWorld.isAir(have)) continue;
                        String fluid = fluid(want);
                        if (fluid != null) {
                            // only where the world's fluid differs or a wanted source is missing
                            if (showFluids && fluids.size() < 8_000
                                    && (!fluid.equals(fluid(have)) || (source(want) && !source(have)))) {
                                // a solid block where fluid should be is an error
                                if (RmWorld.isAir(have) || RmWorld.replaceable(have))
                                    fluids.add(fluidCell(p.x + x, p.y + y, p.z + z, fluid, want, v, x, y, z));
                                else out.add(new float[]{ p.x + x, p.y + y, p.z + z, WRONG_BLOCK });
                            }
                        } else if (wantAir) {
                            out.add(new float[]{ p.x + x, p.y + y, p.z + z, EXTRA });            // block that shouldn't be here
                        } else if (!RmWorld.isAir(have) && !RmWorld.replaceable(have)) {
                            boolean sameId = RmWorld.id(have).equals(RmWorld.id(want));
                            out.add(new float[]{ p.x + x, p.y + y, p.z + z,
                                    sameId ? WRONG_STATE : WRONG_BLOCK });                        // occupied by wrong block: clear it
                        } else if (hidden(p, v, level, x, y, z)) {
                            continue; // covered on every side: no ghost needed
                        } else {
                            ghosts.add(new Object[]{ p.x + x, p.y + y, p.z + z, want });         // real ghost block
                        }
                    }
        }
        // Ghosts are sorted by squared distance only when over the cap, so the common case skips
        // the sort; the copy detaches the kept part from the larger list.
        if (ghosts.size() > MAX_GHOST_BLOCKS) { // keep the nearest for ghost blocks
            ghosts.sort(Comparator.comparingLong(g -> distance(g, player)));
            ghosts = new ArrayList<>(ghosts.subList(0, MAX_GHOST_BLOCKS));
        }
        // These fields are swapped as whole lists rather than filled in place, so a reader of
        // ghostBlocks always sees one scan's complete result.
        ghostBlocks = ghosts;
        fluidCells = fluids;
        return out;
    }

    // ---- fluids: translucent volumes + directional arrows ----

    /** The fluid a block state contains ("water"/"lava"), or null. */
    static String fluid(Object state) {
        if (state == null) return null;
        return switch (RmWorld.id(state)) {
            case "minecraft:water", "minecraft:bubble_column" -> "water";
            case "minecraft:lava" -> "lava";
            default -> null;
        };
    }

    static boolean source(Object state) {
        String level = RmWorld.prop(state, "level");
        // A state without a "level" property counts as a source, so bubble columns are always
        // treated as source water.
        return level == null || level.equals("0");
    }

    /**
     * One fluid cell: { x, y, z, color, height, dirX, dirZ, falling } - a translucent volume whose
     * top is at the fluid's height plus a flow direction toward lower neighbors, computed from the
     * wanted clip's neighbor levels.
     */
    private static float[] fluidCell(int x, int y, int z, String fluid, Object state,
                                     Clip clip, int cx, int cy, int cz) {
        int rgb = fluid.equals("lava") ? 0xFF7A1E : 0x3A7BFF;
        if (source(state)) // sources: 0.9 high, no arrow
            return new float[]{ x, y, z, 0x70000000 | rgb, 0.9f, 0, 0, 0 };

        int level = 0;
        // A missing or non-numeric "level" leaves the level at 0, which draws a 0.89 high cell
        // with the flow arrow logic still applied.
        try { level = Integer.parseInt(RmWorld.prop(state, "level")); } catch (NumberFormatException ignored) { }
        // falling fluid (level 8 and up) draws as a 0.9 column; levels 1..7 shrink from 0.78 to 0.12
        float height = level >= 8 ? 0.9f : Math.max(0.12f, (8 - level) / 9f);
        if (level >= 8) // falling column
            return new float[]{ x, y, z, 0x38000000 | rgb, height, 0, 0, 1 };

        int fx = 0, fz = 0;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) {
            int nx = cx + d[0], nz = cz + d[1];
            if (nx < 0 || nz < 0 || nx >= clip.sx || nz >= clip.sz) continue;
            Object n = clip.states[clip.index(nx, cy, nz)];
            String nf = fluid(n);
            // Only neighbors of the same fluid count, and sources are skipped because they have no
            // level to compare.
            if (!fluid.equals(nf) || source(n)) continue;
            int nl;
            try { nl = Integer.parseInt(RmWorld.prop(n, "level")); } catch (NumberFormatException e) { continue; }
            // lower neighbor OR falling neighbor = net flow that way
            if (nl > level || nl >= 8) { fx += d[0]; fz += d[1]; }
        }
        // The summed vector is normalized, so a diagonal flow such as (1, 1) becomes about (0.707,
        // 0.707) and dots stay the same length in every direction.
        double len = Math.sqrt(fx * fx + fz * fz);
        return new float[]{ x, y, z, 0x38000000 | rgb, height,
                len == 0 ? 0 : (float) (fx / len), len == 0 ? 0 : (float) (fz / len), 0 };
    }

    /** True when have differs from want only in transient state (power, trigger, crafting, crafter rotation). */
    static boolean sameFunction(Object want, Object have) {
        if (want == null || have == null) return false;
        String id = RmWorld.id(want);
        if (!id.equals(RmWorld.id(have))) return false;
        return switch (id) {
            case "minecraft:crafter" -> sameCrafter(want, have);
            // The world state is given the wanted "powered" value; if that makes it the same
            // instance as want, the only difference was the transient property.
            case "minecraft:observer" -> withTransient(have, want, "powered") == want;
            case "minecraft:dropper", "minecraft:dispenser" -> withTransient(have, want, "triggered") == want;
            default -> false;
        };
    }

    /** Copies the given properties from another state where that state has them. */
    private static Object withTransient(Object state, Object from, String... props) {
        for (String prop : props) {
            String value = RmWorld.prop(from, prop);
            if (value != null) state = RmWorld.with(state, prop, value);
        }
        return state;
    }

    private static boolean sameCrafter(Object want, Object have) {
        String w = RmWorld.prop(want, "orientation"), h = RmWorld.prop(have, "orientation");
        if (w == null || h == null) return false;
        // vertical crafters only need to face the same way up or down; the rotation part may differ
        boolean vertical = w.startsWith("up_") || w.startsWith("down_");
        // Vertical orientations only need the same up_ or down_ prefix; horizontal ones must match
        // exactly.
        if (vertical ? !h.startsWith((w.startsWith("up_") ? "up_" : "down_")) : !w.equals(h)) return false;
        // The wanted orientation is forced onto the world state first, so the remaining comparison
        // only tests the triggered and crafting properties.
        return withTransient(RmWorld.with(have, "orientation", w), want, "triggered", "crafting") == want;
    }

    private static long distance(Object[] g, int[] player) {
        long dx = (int) g[0] - player[0], dy = (int) g[1] - player[1], dz = (int) g[2] - player[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * True when every side of the cell is covered, either by a non-air block in the world or by
     * an opaque block of the shown schematic, so a ghost there could not be seen.
     */
    private static boolean hidden(Placements.Placement p,
                                  Clip v, Object level, int x, int y, int z) {
        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] d : sides) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            boolean inside = nx >= 0 && ny >= 0 && nz >= 0
                    && nx < v.sx && ny < v.sy && nz < v.sz
                    && p.shows(nx, ny, nz);
            Object schematic = inside ? v.states[v.index(nx, ny, nz)] : null;
            // A side counts as covered by any non-air world block, but a schematic block only if
            // it is opaque; cells outside the clip or not shown use the world alone.
            boolean covered = !RmWorld.isAir(RmWorld.state(level, p.x + nx, p.y + ny, p.z + nz))
                    || (schematic != null && !RmWorld.isAir(schematic) && RmWorld.opaque(schematic));
            if (!covered) return false;
        }
        return true;
    }

    private static void previewWiring() {
        int drawn = 0;
        for (Wiring.Placement p : Wiring.preview()) {
            // The post-increment lets MAX_VOXELS + 1 wiring cells draw before the loop stops.
            if (drawn++ > MAX_VOXELS) break;
            String id = RmWorld.id(p.state());
            int color = colorFor(id, 0x90);
            boolean flat = id.contains("redstone_wire");
            double inset = flat ? 0.30 : 0.06;
            double top = flat ? p.y() + 0.12 : p.y() + 1 - inset;
            fill(p.x() + inset, p.y() + (flat ? 0 : inset), p.z() + inset, p.x() + 1 - inset, top, p.z() + 1 - inset, color);
        }
        int[] s = RmState.wireStart, e = RmState.wireEnd;
        if (s != null) {
            outline(s[0], s[1], s[2], s[0] + 1, s[1] + 1, s[2] + 1, 0xFF6FE39A, 3f);
            connectionCell(s, 0xFF6FE39A);
        }
        if (e != null) {
            outline(e[0], e[1], e[2], e[0] + 1, e[1] + 1, e[2] + 1, 0xFFFF6060, 3f);
            connectionCell(e, 0xFFFF6060);
        }
        // live cursor aim: make your next click's target explicit before you commit
        if (RedstoneMode.toolHeld() && Wiring.preview().isEmpty()) {
            int[] look = RmWorld.lookedBlock(256.0);
            if (look != null) connectionCell(look, s == null ? 0xFF6FE39A : 0xFFFF6060);
        }
    }

    /** The cell a click will bind: translucent wash + tinted slab on the clicked face. */
    private static void connectionCell(int[] clicked, int color) {
        // clicked[3] is the face index; the bound cell is the neighbor on that face, not the
        // clicked block itself.
        int[] o = RmWorld.faceOffset(clicked[3]);
        int x = clicked[0] + o[0], y = clicked[1] + o[1], z = clicked[2] + o[2];
        boolean water = RmState.tool == RmState.Tool.WATER;
        fill(x + 0.02, y + 0.02, z + 0.02, x + 0.98, y + 0.98, z + 0.98, water ? 0x403070FF : 0x30FF3060);
        outline(x, y, z, x + 1, y + 1, z + 1, color, 2f);
        // thin slab on the clicked block's face toward the bound cell
        double t = 0.04;
        // The slab is 0.04 thick and lies on the clicked block's face toward the bound cell, e.g.
        // offset +x gives x from 0.96 to 1.
        double x0 = clicked[0] + (o[0] > 0 ? 1 - t : 0), x1 = clicked[0] + (o[0] < 0 ? t : 1);
        double y0 = clicked[1] + (o[1] > 0 ? 1 - t : 0), y1 = clicked[1] + (o[1] < 0 ? t : 1);
        double z0 = clicked[2] + (o[2] > 0 ? 1 - t : 0), z1 = clicked[2] + (o[2] < 0 ? t : 1);
        fill(x0, y0, z0, x1, y1, z1, (color & 0x00FFFFFF) | 0x90000000);
    }

    static int colorFor(String id, int alpha) {
        int rgb;
        if (id.contains("redstone_wire")) rgb = 0xFF2020;
        else if (id.contains("repeater") || id.contains("comparator")) rgb = 0xFF9030;
        else if (id.contains("torch")) rgb = 0xFFE040;
        else if (id.contains("observer")) rgb = 0xB070FF;
        else if (id.contains("water")) rgb = 0x3070FF;
        else if (id.contains("ice")) rgb = 0x90D0FF;
        else if (id.contains("sign") || id.contains("rail")) rgb = 0xB08050;
        else if (id.contains("soul_sand")) rgb = 0x6A4A30;
        else if (id.contains("glass")) { rgb = 0xE0F0FF; alpha = Math.min(alpha, 0x50); }
        else if (id.contains("air")) { rgb = 0xFFFFFF; alpha = Math.min(alpha, 0x18); }
        else rgb = 0xA0A0A8;
        return (alpha << 24) | rgb;
    }
}
