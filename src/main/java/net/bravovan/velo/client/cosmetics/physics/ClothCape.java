package net.bravovan.velo.client.cosmetics.physics;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * One simulated cloak: a 9x15 grid of Verlet nodes hanging from the shoulders. The top row is
 * pinned to the body; the rest falls under gravity, keeps its distances to its neighbours, is pulled
 * back towards the rest shape by the preset's stiffness and is kept out of the back and legs.
 * {@link #snapshot()} gives the nodes in body space, position then normal, six floats each.
 */
@Environment(EnvType.CLIENT)
public final class ClothCape {
    private static final int COLS = 9, ROWS = 15;
    /**
     * 135 nodes. pos, prev and rest hold three values per node, and a snapshot holds six.
     */
    private static final int N = COLS * ROWS;
    /** The cloak is 10 x 16 model pixels, hanging 2 pixels behind the back. */
    private static final float WIDTH = 10f / 16f, HEIGHT = 16f / 16f, BACK = 2f / 16f;
    private static final float GRAVITY = 9.8f;
    /** Fixed step used when the caller passes no rate (GUI copies). */
    private static final float GUI_STEP = 1f / 60f;

    public long lastUsedNanos = System.nanoTime();
    public float lastYaw;
    public int maxIterations = 3;

    /** World positions, in doubles so far-out coordinates keep their precision. */
    private final double[] pos = new double[N * 3];
    private final double[] prev = new double[N * 3];
    private final float[] rest = new float[N * 3];
    private final float jitter;
    private final Matrix3f worldFromBody = new Matrix3f();
    private final Matrix3f bodyFromWorld = new Matrix3f();
    private double ax, ay, az;
    private boolean framed, placed;
    private int steps;
    private long lastStepNanos;
    private float carry;

    public ClothCape(int seed) {
        // The same seed always gives the same jitter, which is below 0.002. Each node's depth is
        // offset by jitter times its column, so column 8 is offset by up to 0.016.
        this.jitter = new Random(seed).nextFloat() * 0.002f;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int i = (r * COLS + c) * 3;
                // Column 0 sits at +5/16 and column 8 at -5/16. Rows run from 0 to 1 in steps of
                // 1/14.
                rest[i] = WIDTH / 2f - WIDTH * c / (COLS - 1);
                rest[i + 1] = HEIGHT * r / (ROWS - 1);
                rest[i + 2] = BACK;
            }
        }
    }

    /** Where the body is this frame: its orientation and the cloak's anchor in world space. */
    public void frame(Matrix3f worldFromBody, double x, double y, double z) {
        this.worldFromBody.set(worldFromBody);
        // The inverse is kept so snapshot and collide can map world positions back into body
        // space.
        this.worldFromBody.invert(bodyFromWorld);
        ax = x;
        ay = y;
        az = z;
        framed = true;
        lastUsedNanos = System.nanoTime();
        // On the first frame, every node starts in the rest shape.
        if (!placed) place();
    }

    /** Holds the cloak in its rest shape (while the body is posed by an emote). */
    public void hold() {
        lastUsedNanos = System.nanoTime();
        // Placing needs an orientation and an anchor, so before the first frame this only marks
        // the cloak as used.
        if (framed) place();
    }

    /** True once the cloth has had time to settle, so a frozen copy looks natural. */
    public boolean ready() {
        return steps >= 20;
    }

    /**
     * Advances the cloth by the time since the last call, in steps of {@code step} seconds (0: one
     * fixed step). {@code reset} starts again from the rest shape; {@code far} uses one iteration.
     */
    public void simulate(CapePhysicsPreset preset, float legBack, boolean reset, boolean far, float step) {
        if (!framed) return;
        if (reset || !placed) place();
        long now = System.nanoTime();
        int count;
        float dt;
        if (step <= 0f) {
            count = 1;
            dt = GUI_STEP;
        } else {
            // The first call counts exactly one step. Later gaps are capped at 0.1 s. With a step
            // of 1/60, a 0.05 s gap gives 3 steps, and the remainder carries into the next call.
            float elapsed = lastStepNanos == 0L ? step : Math.min(0.1f, (now - lastStepNanos) / 1e9f);
            carry += elapsed;
            // No more than 8 steps run per call. Time beyond that stays in the carry.
            count = Math.min(8, (int) (carry / step));
            carry -= count * step;
            dt = step;
        }
        lastStepNanos = now;
        int iterations = far ? 1 : Math.max(1, maxIterations);
        for (int s = 0; s < count; s++) {
            step(preset, legBack, dt, iterations);
            steps++;
        }
    }

    /** The nodes in body space: x, y, z, nx, ny, nz for each of the 9x15 nodes. */
    public float[] snapshot() {
        float[] out = new float[N * 6];
        Vector3f v = new Vector3f();
        for (int i = 0; i < N; i++) {
            if (placed) {
                // The offset from the anchor is taken in doubles before the cast to float, so
                // far-out coordinates do not lose precision.
                v.set((float) (pos[i * 3] - ax), (float) (pos[i * 3 + 1] - ay), (float) (pos[i * 3 + 2] - az));
                bodyFromWorld.transform(v);
            } else {
                // Before placement, the snapshot is the rest shape without jitter.
                v.set(rest[i * 3], rest[i * 3 + 1], rest[i * 3 + 2]);
            }
            out[i * 6] = v.x;
            out[i * 6 + 1] = v.y;
            out[i * 6 + 2] = v.z;
        }
        normals(out);
        return out;
    }

    private void place() {
        Vector3f v = new Vector3f();
        for (int i = 0; i < N; i++) {
            world(i, v);
            pos[i * 3] = prev[i * 3] = v.x + ax;
            pos[i * 3 + 1] = prev[i * 3 + 1] = v.y + ay;
            pos[i * 3 + 2] = prev[i * 3 + 2] = v.z + az;
        }
        placed = true;
    }

    /** The rest position of node i in world orientation, relative to the anchor. */
    private void world(int i, Vector3f out) {
        out.set(rest[i * 3], rest[i * 3 + 1], rest[i * 3 + 2] + jitter * (i % COLS));
        worldFromBody.transform(out);
    }

    private void step(CapePhysicsPreset preset, float legBack, float dt, int iterations) {
        // Damping 0 keeps 90% of the velocity each step, and damping 1 keeps all of it. A
        // windResponsiveness of 1 removes a further 2%.
        float keep = 0.9f + 0.1f * preset.damping();
        float drag = 1f - preset.windResponsiveness() * 0.02f;
        // Gravity is a distance per step. At 1/60 s this is 9.8/3600, about 0.0027, times the
        // multiplier.
        float gravity = GRAVITY * preset.gravityMultiplier() * dt * dt;
        Vector3f target = new Vector3f();
        // The loop starts at COLS, so the pinned top row never moves on its own.
        for (int i = COLS; i < N; i++) {
            int j = i * 3;
            for (int k = 0; k < 3; k++) {
                double p = pos[j + k];
                pos[j + k] += (p - prev[j + k]) * keep * drag;
                prev[j + k] = p;
            }
            pos[j + 1] -= gravity;
        }
        float spacingX = WIDTH / (COLS - 1), spacingY = HEIGHT / (ROWS - 1);
        float pull = preset.stiffness() * 0.08f;
        for (int it = 0; it < iterations; it++) {
            // The top row follows the shoulders exactly.
            for (int c = 0; c < COLS; c++) {
                world(c, target);
                // Setting prev as well leaves pinned nodes with no velocity.
                pos[c * 3] = prev[c * 3] = target.x + ax;
                pos[c * 3 + 1] = prev[c * 3 + 1] = target.y + ay;
                pos[c * 3 + 2] = prev[c * 3 + 2] = target.z + az;
            }
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    int i = r * COLS + c;
                    // Only horizontal and vertical neighbours are linked. There are no diagonal
                    // links.
                    if (c + 1 < COLS) link(i, i + 1, spacingX);
                    if (r + 1 < ROWS) link(i, i + COLS, spacingY);
                }
            }
            for (int i = COLS; i < N; i++) {
                world(i, target);
                // Each iteration moves a node stiffness × 0.08 of the way towards its rest
                // position.
                pos[i * 3] += (target.x + ax - pos[i * 3]) * pull;
                pos[i * 3 + 1] += (target.y + ay - pos[i * 3 + 1]) * pull;
                pos[i * 3 + 2] += (target.z + az - pos[i * 3 + 2]) * pull;
                collide(i, legBack);
            }
        }
    }

    /** Keeps two nodes at their rest distance, moving both (a pinned top node stays put). */
    private void link(int a, int b, float length) {
        float dx = (float) (pos[b * 3] - pos[a * 3]), dy = (float) (pos[b * 3 + 1] - pos[a * 3 + 1]),
                dz = (float) (pos[b * 3 + 2] - pos[a * 3 + 2]);
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Nodes that coincide are skipped, which avoids dividing by zero.
        if (d < 1e-6f) return;
        float diff = (d - length) / d;
        // When a is in the top row, it stays put and b takes the whole correction.
        float wa = a < COLS ? 0f : 0.5f, wb = a < COLS ? 1f : 0.5f;
        pos[a * 3] += dx * diff * wa;
        pos[a * 3 + 1] += dy * diff * wa;
        pos[a * 3 + 2] += dz * diff * wa;
        pos[b * 3] -= dx * diff * wb;
        pos[b * 3 + 1] -= dy * diff * wb;
        pos[b * 3 + 2] -= dz * diff * wb;
    }

    /** Pushes a node out behind the back; legs swinging back push the lower cloak further out. */
    private void collide(int i, float legBack) {
        Vector3f local = new Vector3f((float) (pos[i * 3] - ax), (float) (pos[i * 3 + 1] - ay), (float) (pos[i * 3 + 2] - az));
        bodyFromWorld.transform(local);
        // Row runs from 0 at the top to 1 at the bottom. The minimum depth is 0.075 everywhere,
        // plus up to legBack × 0.25 on the bottom row. A negative legBack adds nothing.
        float row = (float) (i / COLS) / (ROWS - 1);
        float min = BACK * 0.6f + Math.max(0f, legBack) * 0.25f * row;
        if (local.z >= min) return;
        local.z = min;
        // Only the depth is clamped in body space. The node keeps its body-space x and y.
        worldFromBody.transform(local);
        pos[i * 3] = local.x + ax;
        pos[i * 3 + 1] = local.y + ay;
        pos[i * 3 + 2] = local.z + az;
    }

    /** Fills each node's normal from its grid neighbours. */
    private static void normals(float[] g) {
        Vector3f du = new Vector3f(), dv = new Vector3f(), n = new Vector3f();
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // At the grid edges, the difference is one-sided and uses the node itself.
                int l = r * COLS + Math.max(0, c - 1), rt = r * COLS + Math.min(COLS - 1, c + 1);
                int up = Math.max(0, r - 1) * COLS + c, dn = Math.min(ROWS - 1, r + 1) * COLS + c;
                du.set(g[rt * 6] - g[l * 6], g[rt * 6 + 1] - g[l * 6 + 1], g[rt * 6 + 2] - g[l * 6 + 2]);
                dv.set(g[dn * 6] - g[up * 6], g[dn * 6 + 1] - g[up * 6 + 1], g[dn * 6 + 2] - g[up * 6 + 2]);
                du.cross(dv, n);
                if (n.lengthSquared() > 1e-12f) n.normalize();
                else n.set(0f, 0f, 1f);
                int i = (r * COLS + c) * 6;
                g[i + 3] = n.x;
                g[i + 4] = n.y;
                g[i + 5] = n.z;
            }
        }
    }
}
