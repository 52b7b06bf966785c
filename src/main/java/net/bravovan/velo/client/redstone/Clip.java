/*
 * Holds a cuboid region captured as flat arrays of block states and block entities, addressed
 * through index(), plus lists of scheduled ticks and entity records whose positions are relative
 * to the region. transformed() builds a new Clip that is turned in quarter steps about the
 * vertical axis and optionally mirrored along X. It moves every cell, rewrites tick cell indices
 * through a per-cell lookup table, and turns entity positions and yaws to match; block states
 * themselves are changed through RmWorld. volume() and solidCount() give summary figures.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A cuboid clipboard: block states, block entities, scheduled ticks and
 * entities, all in relative coordinates.
 */
@Environment(EnvType.CLIENT)
public final class Clip {

    /**
     * Extents along X, Y and Z; both cell arrays hold exactly sx * sy * sz entries.
     */
    public final int sx;
    public final int sy;
    public final int sz;

    /** Block state per cell (x, y, z), or null. */
    public final Object[] states;

    /** Block entity per cell, or null. */
    public final Object[] blockEntities;

    /** Scheduled ticks; the first element is the cell index. */
    public final List<int[]> ticks = new ArrayList<>();

    /** {x, y, z, yaw, data} per captured entity. */
    public final List<Object[]> entities = new ArrayList<>();

    public Clip(int sx, int sy, int sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        states = new Object[sx * sy * sz];
        blockEntities = new Object[sx * sy * sz];
    }

    /**
     * X is the outermost axis and Z varies fastest; in a 3x2x4 clip, cell (1, 1, 2) maps to (1 * 2
     * + 1) * 4 + 2 = 14. There is no bounds check.
     */
    public int index(int x, int y, int z) {
        return (x * sy + y) * sz + z;
    }

    /**
     * Multiplied in long so large extents do not overflow int.
     */
    public long volume() {
        return (long) sx * sy * sz;
    }

    /** Returns this clipboard rotated (around the vertical axis) and/or mirrored. */
    public Clip transformed(int quarterTurns, boolean mirror) {
        // Brings any turn count into 0..3, negatives included: -1 gives ((-1 % 4) + 4) % 4 = 3.
        int turns = ((quarterTurns % 4) + 4) % 4;
        if (turns == 0 && !mirror) {
            // Returns the same instance, not a copy, so changes through the result also reach this
            // clip.
            return this;
        }
        // An odd number of quarter turns swaps the X and Z extents.
        int nx = turns % 2 == 0 ? sx : sz;
        int nz = turns % 2 == 0 ? sz : sx;
        Clip out = new Clip(nx, sy, nz);
        // The table maps old cell index to new cell index and is built only when there are ticks
        // to move.
        int[] remap = ticks.isEmpty() ? null : new int[states.length];
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    // The mirror flips X within the source extent before the rotation is applied.
                    int mx = mirror ? sx - 1 - x : x;
                    int rx;
                    int rz;
                    switch (turns) {
                        // With sx = 3 and sz = 2, cell (mx = 0, z = 0) lands at rx = 1, rz = 0 in
                        // the new 2-wide, 3-deep clip.
                        case 1 -> {
                            rx = sz - 1 - z;
                            rz = mx;
                        }
                        case 2 -> {
                            rx = sx - 1 - mx;
                            rz = sz - 1 - z;
                        }
                        case 3 -> {
                            rx = z;
                            rz = sx - 1 - mx;
                        }
                        default -> {
                            rx = mx;
                            rz = z;
                        }
                    }
                    int from = index(x, y, z);
                    int to = out.index(rx, y, rz);
                    Object state = states[from];
                    if (state != null) {
                        if (mirror) {
                            // The state is mirrored first and then rotated, the same order used
                            // for its position.
                            state = RmWorld.mirrorX(state);
                        }
                        state = RmWorld.rotate(state, turns);
                    }
                    out.states[to] = state;
                    out.blockEntities[to] = blockEntities[from];
                    if (remap != null) {
                        remap[from] = to;
                    }
                }
            }
        }
        if (remap != null) {
            for (int[] t : ticks) {
                int to = remap[t[0]];
                // Only the cell index changes; the other three tick fields are copied, so each
                // tick array must have at least four entries.
                int[] moved = {to, t[1], t[2], t[3]};
                out.ticks.add(moved);
            }
        }
        // Entity positions are continuous, so mirroring uses sx - x rather than sx - 1 - x: an
        // entity at x = 0.5 with sx = 3 moves to 2.5, the centre of cell 2, just as cell 0 moves
        // to cell 2.
        for (Object[] e : entities) {
            double x = (double) e[0];
            double z = (double) e[2];
            float yaw = (float) e[3];
            if (mirror) {
                x = sx - x;
                yaw = -yaw;
            }
            double rx;
            double rz;
            switch (turns) {
                case 1 -> {
                    rx = sz - z;
                    rz = x;
                }
                case 2 -> {
                    rx = sx - x;
                    rz = sz - z;
                }
                case 3 -> {
                    rx = z;
                    rz = sx - x;
                }
                default -> {
                    rx = x;
                    rz = z;
                }
            }
            // Yaw gains 90 degrees per quarter turn after any mirror negation; Y and the data
            // element are carried over unchanged.
            out.entities.add(new Object[] {rx, e[1], rz, yaw + 90.0f * turns, e[4]});
        }
        return out;
    }

    /**
     * Counts the entries that RmWorld.isAir does not report as air.
     */
    public int solidCount() {
        int n = 0;
        for (Object s : states) {
            if (RmWorld.isAir(s)) {
                continue;
            }
            n++;
        }
        return n;
    }
}
