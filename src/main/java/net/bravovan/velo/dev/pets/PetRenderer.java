package net.bravovan.velo.dev.pets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.bravovan.velo.client.pvp.PvpCompat;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Turns a brain's pose into per-material vertex batches and submits them, plus billboarded particle
 *  quads, to the world render command queue. Cubes emit six face quads off the shared corner table;
 *  skinned meshes emit each triangle as a quad with a repeated last corner. Normals are flat per face.
 *  Batch buffers, scratch matrices and corner arrays are reused across frames. */
@Environment(EnvType.CLIENT)
public final class PetRenderer {
    private PetRenderer() {}

    /** Vertex buffer for one material. */
    @Environment(EnvType.CLIENT)
    private static final class Batch {
        final int material;
        /** packed vertex stream: x y z u v nx ny nz (8 floats per vertex) */
        float[] data = new float[4096];
        int size;

        Batch(final int material) { this.material = material; }

        void put(final float x, final float y, final float z, final float u, final float v,
                 final float nx, final float ny, final float nz) {
            if (this.size + 8 > this.data.length) this.data = Arrays.copyOf(this.data, this.data.length * 2);
            this.data[this.size++] = x;
            this.data[this.size++] = y;
            this.data[this.size++] = z;
            this.data[this.size++] = u;
            this.data[this.size++] = v;
            this.data[this.size++] = nx;
            this.data[this.size++] = ny;
            this.data[this.size++] = nz;
        }
    }

    /** Corner order of each cube face's four vertices. */
    private static final int[][] FACE_ORDER = new int[6][];

    static {
        for (int face = 0; face < 6; ++face) {
            final int base = face * 4;
            // Maps the face's quad order onto the table's corner indices. For face 1, base is 4,
            // giving 4, 6, 7, 5. The cube node's pos and uv arrays must follow this
            // 4-corners-per-face layout, 24 corners in all.
            FACE_ORDER[face] = new int[] { base, base + 2, base + 3, base + 1 };
        }
    }

    /** Bottom and top of the built pose relative to its anchor as of the last build. */
    static volatile float lastBottom;
    static volatile float lastTop = 1f;
    /** Riding silhouette in ride-frame units: min y, max y, centre x, centre z, back height. */
    static volatile float[] rideShape;

    /** Per-brain scratch so the chain, the per-material buffers and the FX buffers survive from
     *  frame to frame. */
    @Environment(EnvType.CLIENT)
    private static final class Scratch {
        Batch[] batches = new Batch[0];
        Matrix4f[] chain = new Matrix4f[0];
        boolean[] shown = new boolean[0];
        final Matrix4f root = new Matrix4f();
        final Matrix4f world = new Matrix4f();
        final Quaternionf rootQ = new Quaternionf();
        final Vector3f[] corners = { new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() };
        final Vector3f edgeA = new Vector3f();
        final Vector3f edgeB = new Vector3f();
        Matrix4f[] skin = new Matrix4f[0];
        float[] posed = new float[0];

        final List<Batch> out = new ArrayList<>();
        final FxBatch[] fx = new FxBatch[1 + SPRITES.length];
        long frame = -1;

        Scratch() { for (int i = 0; i < this.fx.length; ++i) this.fx[i] = new FxBatch(); }
    }

    /** Bumped per submitted pass; a scratch already used in this pass is not reused, a fresh one is
     *  handed out instead so its output is not overwritten. */
    private static long submitFrame;

    private static Scratch scratch(final PetBrain brain) {
        // Reuses the scratch stored on the brain. A second build of the same brain within one
        // submitted pass gets a throwaway scratch, so batches already queued for the first frame
        // keep their data.
        Scratch sc = brain.renderScratch instanceof Scratch scratch ? scratch : null;
        if (sc == null) {
            sc = new Scratch();
            brain.renderScratch = sc;
        } else if (sc.frame == PetRenderer.submitFrame) return new Scratch();
        sc.frame = PetRenderer.submitFrame;
        return sc;
    }

    /** Per-material batches for one pet placed at (ox, oy, oz). */
    static List<Batch> build(final PetBrain brain, final float ox, final float oy, final float oz) {
        return build(brain, ox, oy, oz, scratch(brain));
    }

    /** The returned list and the batches in it belong to the scratch: valid until the next build
     *  into the same scratch. */
    private static List<Batch> build(final PetBrain brain, final float ox, final float oy, final float oz, final Scratch sc) {
        final PetModel model = brain.model;
        final PetPose pose = brain.out;
        final int n = model.nodes.length;
        final Matrix4f root = sc.root.translation(ox + pose.rootP[0], oy + pose.rootP[1], oz + pose.rootP[2])
                .rotate(sc.rootQ.set(pose.rootQ[0], pose.rootQ[1], pose.rootQ[2], pose.rootQ[3]))
                .scale(pose.rootS[0], pose.rootS[1], pose.rootS[2]);
        // The shown array is replaced together with the chain. Its old values need not carry over
        // because every entry up to n is rewritten in the loop below.
        if (sc.chain.length < n) {
            // grow only, the matrices are overwritten in full below
            final Matrix4f[] grown = Arrays.copyOf(sc.chain, n);
            for (int i = sc.chain.length; i < n; ++i) grown[i] = new Matrix4f();
            sc.chain = grown;
            sc.shown = new boolean[n];
        }
        final Matrix4f[] chain = sc.chain;
        final boolean[] shown = sc.shown;
        for (int i = 0; i < n; ++i) {
            final PetModel.Node node = model.nodes[i];
            final Matrix4f local = chain[i].translationRotateScale(
                    pose.p[i * 3], pose.p[i * 3 + 1], pose.p[i * 3 + 2],
                    pose.q[i * 4], pose.q[i * 4 + 1], pose.q[i * 4 + 2], pose.q[i * 4 + 3],
                    pose.s[i * 3], pose.s[i * 3 + 1], pose.s[i * 3 + 2]);
            // Parents must come before children in the node array: chain[parent] has to be final
            // already when a child multiplies into it. Multiplying into local keeps parent * local
            // in place without allocating.
            if (node.parent >= 0) chain[node.parent].mul(local, local);
            // A node counts as shown only when its own visibility is above one half and every
            // ancestor is shown. Hiding a parent therefore hides its whole subtree.
            shown[i] = pose.v[i] > 0.5f && (node.parent < 0 || shown[node.parent]);
        }
        // When this grows, the old batches are dropped and rebuilt lazily on first use. Otherwise
        // sizes are only reset, so the float buffers keep their capacity from frame to frame.
        if (sc.batches.length < model.materials.length) sc.batches = new Batch[model.materials.length];
        final Batch[] batches = sc.batches;
        for (final Batch batch : batches) if (batch != null) batch.size = 0;

        final Vector3f[] corners = sc.corners;
        final Matrix4f world = sc.world;
        for (int i = 0; i < n; ++i) {
            final PetModel.Node node = model.nodes[i];
            // Type 0 nodes only take part in the transform chain and emit no geometry. Type 1 is a
            // cube, and any other type is treated as a skinned mesh.
            if (node.type == 0 || !shown[i]) continue;
            final Batch batch = batches[node.material] != null ? batches[node.material]
                    : (batches[node.material] = new Batch(node.material));
            if (node.type == 1) {
                // cube: six face quads
                root.mul(chain[i], world);
                for (int face = 0; face < 6; ++face) {
                    final int[] order = FACE_ORDER[face];
                    for (int k = 0; k < 4; ++k) {
                        final int vi = order[k];
                        world.transformPosition(node.pos[vi * 3], node.pos[vi * 3 + 1], node.pos[vi * 3 + 2], corners[k]);
                    }
                    emitQuad(batch, corners, node.uv, order, sc);
                }
            } else emitSkin(batch, node, root, chain, corners, sc);
        }

        // vertical extents taken from the built buffers
        final List<Batch> out = sc.out;
        out.clear();
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (final Batch batch : batches) {
            if (batch == null || batch.size <= 0) continue;
            out.add(batch);
            // Starts at index 1 and steps 8, which visits only the y value of each packed vertex.
            for (int i = 1; i < batch.size; i += 8) {
                minY = Math.min(minY, batch.data[i]);
                maxY = Math.max(maxY, batch.data[i]);
            }
        }
        // When nothing was emitted, minY stays above maxY and the previous bounds are kept instead
        // of being overwritten with infinities.
        if (minY <= maxY) {
            // The bounds are stored relative to oy. For example, with oy = 64 and vertex y running
            // from 64.1 to 65.3, lastBottom is 0.1 and lastTop is 1.3.
            lastBottom = minY - oy;
            lastTop = maxY - oy;
        }
        // riding silhouette of the own pet, measured from the same buffers
        if ((PetsModule.riding() || PetsModule.wantsRide()) && brain == PetsModule.ownBrain()) measureRide(out, brain, ox, oy, oz);
        return out;
    }

    /** Projects the own pet's build into the ride frame (rotated by the pet's facing, offset and
     *  scaled by the ride frame) and records its vertical bounds, horizontal centre and the back
     *  height the rider sits on. The back is the highest vertex near the centre, or the top of any
     *  upward-facing quad covering the centre. */
    private static void measureRide(final List<Batch> batches, final PetBrain brain,
                                    final float ox, final float oy, final float oz) {
        final float[] ride = PetsModule.rideFrame();
        final float facing = brain.facing();
        final float cos = (float) Math.cos(facing);
        final float sin = (float) Math.sin(facing);
        // The frame scale is floored at 0.01 so the division below never divides by zero or flips
        // sign.
        final float size = Math.max(0.01f, ride[3]);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        int count = 0;
        for (final Batch batch : batches)
            for (int i = 0; i + 2 < batch.size; i += 8) {
                final float dx = batch.data[i] - ox;
                final float dz = batch.data[i + 2] - oz;
                // Rotates the horizontal offset by the pet's facing, then subtracts the frame
                // offset and divides by its scale. The result is in ride-frame units, which is
                // what rideShape reports.
                final float lx = (dx * cos - dz * sin - ride[0]) / size;
                final float ly = (batch.data[i + 1] - oy - ride[1]) / size;
                final float lz = (dx * sin + dz * cos - ride[2]) / size;
                minX = Math.min(minX, lx); maxX = Math.max(maxX, lx);
                minY = Math.min(minY, ly); maxY = Math.max(maxY, ly);
                minZ = Math.min(minZ, lz); maxZ = Math.max(maxZ, lz);
                ++count;
            }
        if (count == 0) return;
        final float cx = (minX + maxX) / 2f;
        final float cz = (minZ + maxZ) / 2f;
        // footprint around the centre: 22% of the current extent on each axis
        final float rx = Math.max(0.05f, (maxX - minX) * 0.22f);
        final float rz = Math.max(0.05f, (maxZ - minZ) * 0.22f);
        float back = -Float.MAX_VALUE;
        for (final Batch batch : batches)
            for (int i = 0; i + 2 < batch.size; i += 8) {
                final float dx = batch.data[i] - ox;
                final float dz = batch.data[i + 2] - oz;
                final float lx = (dx * cos - dz * sin - ride[0]) / size;
                final float lz = (dx * sin + dz * cos - ride[2]) / size;
                if (Math.abs(lx - cx) > rx || Math.abs(lz - cz) > rz) continue;
                back = Math.max(back, (batch.data[i + 1] - oy - ride[1]) / size);
            }
        // upward-facing quads whose horizontal bounds cover the centre
        for (final Batch batch : batches)
            for (int q = 0; q + 31 < batch.size; q += 32) {
                // Reads the y component of the first vertex's normal. Normals are flat, so it
                // stands for the whole quad.
                final float qny = batch.data[q + 6];
                if (qny < 0.4f) continue; // not facing up enough
                float qMinX = Float.MAX_VALUE, qMaxX = -Float.MAX_VALUE;
                float qMinZ = Float.MAX_VALUE, qMaxZ = -Float.MAX_VALUE;
                float qTop = -Float.MAX_VALUE;
                for (int i = q; i < q + 32; i += 8) {
                    final float dx = batch.data[i] - ox;
                    final float dz = batch.data[i + 2] - oz;
                    final float lx = (dx * cos - dz * sin - ride[0]) / size;
                    final float lz = (dx * sin + dz * cos - ride[2]) / size;
                    qMinX = Math.min(qMinX, lx); qMaxX = Math.max(qMaxX, lx);
                    qMinZ = Math.min(qMinZ, lz); qMaxZ = Math.max(qMaxZ, lz);
                    qTop = Math.max(qTop, (batch.data[i + 1] - oy - ride[1]) / size);
                }
                if (cx >= qMinX && cx <= qMaxX && cz >= qMinZ && cz <= qMaxZ) back = Math.max(back, qTop);
            }
        // When neither the centre window nor an upward quad found anything, the back falls back to
        // 70% of the way up the vertical extent.
        if (back == -Float.MAX_VALUE) back = minY + (maxY - minY) * 0.7f; // no footprint hit
        // A new array is published rather than filled in place, so a reader of the volatile field
        // never sees a half-written shape.
        rideShape = new float[] { minY, maxY, cx, cz, back };
    }

    /** Flat-shaded face quad straight off the corner table: normal = (B-A) x (C-A) of corners 0,1,3. */
    private static void emitQuad(final Batch batch, final Vector3f[] corners, final float[] uv, final int[] order, final Scratch sc) {
        // The normal comes from corners 0, 1 and 3, since for this corner order they span the
        // face. Swapping the order reverses the normal.
        final Vector3f normal = sc.edgeA.set(corners[1]).sub(corners[0])
                .cross(sc.edgeB.set(corners[3]).sub(corners[0]));
        // Degenerate faces, such as zero-scale cubes, would give NaN when normalized, so they fall
        // back to straight up.
        if (normal.lengthSquared() < 1e-12f) normal.set(0, 1, 0);
        normal.normalize();
        for (int k = 0; k < 4; ++k) {
            final int vi = order[k];
            batch.put(corners[k].x, corners[k].y, corners[k].z,
                    uv[vi * 2], 1f - uv[vi * 2 + 1], normal.x, normal.y, normal.z);
        }
    }

    /**
     * This is a shared static scratch, so emitSkin assumes it is only run from one thread at a
     * time.
     */
    private static final int[] SKIN_CORNER = new int[4];

    /** Skinned mesh: linear blend skinning over up to four weights per vertex, then flat-shaded
     *  triangles. Bone matrix = root * chain * inverseBind. */
    private static void emitSkin(final Batch batch, final PetModel.Node node, final Matrix4f root,
                                 final Matrix4f[] chain, final Vector3f[] corners, final Scratch sc) {
        final int bones = node.bones.length;
        if (sc.skin.length < bones) {
            // grow only, overwritten in full below
            final Matrix4f[] grown = Arrays.copyOf(sc.skin, bones);
            for (int j = sc.skin.length; j < bones; ++j) grown[j] = new Matrix4f();
            sc.skin = grown;
        }
        final Matrix4f[] skin = sc.skin;
        for (int j = 0; j < bones; ++j) {
            final Matrix4f m = skin[j];
            m.set(node.boneInverses[j]);
            // Builds root * chain[bone] * inverseBind in place. The order matters because the
            // inverse bind has to be applied first, to the rest-pose vertex.
            chain[node.bones[j]].mul(m, m);
            root.mul(m, m);
        }
        final int count = node.pos.length / 3;
        if (sc.posed.length < count * 3) sc.posed = new float[count * 3];
        final float[] posed = sc.posed;
        final Vector3f tmp = sc.edgeB;
        for (int vi = 0; vi < count; ++vi) {
            float px = 0f, py = 0f, pz = 0f;
            for (int k = 0; k < 4; ++k) {
                final float w = node.skinWeight[vi * 4 + k];
                // Zero weights skip their bone, so unused slots may hold any index. The weights
                // are not renormalised, so a vertex whose weights do not sum to 1 is pulled toward
                // the anchor.
                if (w <= 0f) continue;
                skin[node.skinIndex[vi * 4 + k]].transformPosition(
                        node.pos[vi * 3], node.pos[vi * 3 + 1], node.pos[vi * 3 + 2], tmp);
                px += tmp.x * w;
                py += tmp.y * w;
                pz += tmp.z * w;
            }
            posed[vi * 3] = px;
            posed[vi * 3 + 1] = py;
            posed[vi * 3 + 2] = pz;
        }
        // per-face normal from the deformed corners; each triangle becomes a quad with its last corner repeated
        final int[] corner = SKIN_CORNER;
        for (int t = 0; t + 2 < node.index.length; t += 3) {
            for (int k = 0; k < 4; ++k) {
                // Corner k clamps to 2, so the triangle a, b, c is written as a, b, c, c. That
                // keeps the 4-vertex-per-quad stride the rest of the code expects.
                corner[k] = node.index[t + Math.min(k, 2)];
                corners[k].set(posed[corner[k] * 3], posed[corner[k] * 3 + 1], posed[corner[k] * 3 + 2]);
            }
            final Vector3f normal = sc.edgeA.set(corners[1]).sub(corners[0])
                    .cross(sc.edgeB.set(corners[2]).sub(corners[0]));
            if (normal.lengthSquared() < 1e-12f) normal.set(0, 1, 0);
            normal.normalize();
            for (int k = 0; k < 4; ++k)
                batch.put(corners[k].x, corners[k].y, corners[k].z,
                        node.uv[corner[k] * 2], 1f - node.uv[corner[k] * 2 + 1], normal.x, normal.y, normal.z);
        }
    }

    private static int argb(final float a, final float r, final float g, final float b) {
        // Packs the channels as 0xAARRGGBB after clamping each to 0..1. Opacity 0.5 becomes alpha
        // 128.
        return (Math.round(clamp01(a) * 255f) << 24) | (Math.round(clamp01(r) * 255f) << 16)
                | (Math.round(clamp01(g) * 255f) << 8) | Math.round(clamp01(b) * 255f);
    }

    private static float clamp01(final float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** Emissive intensity scaled down and capped at 1. */
    private static float glow(final float intensity) {
        // Intensity 1 becomes 0.6, and anything at or above about 1.67 caps at 1.
        return Math.min(1f, intensity * 0.6f);
    }

    /** Floating particles: billboarded quads facing the camera, emitted into the same command-queue
     *  pass as the body; one buffer for the round glow dots, one per sprite kind. Separate stride
     *  from the body's packed 8-float stream. */
    @Environment(EnvType.CLIENT)
    private static final class FxBatch {
        float[] data = new float[2048]; // x y z u v per corner
        int[] colors = new int[512]; // per corner
        int size; // floats
        int corners;

        void put(final float x, final float y, final float z, final float u, final float v, final int color) {
            if (this.size + 5 > this.data.length) this.data = Arrays.copyOf(this.data, this.data.length * 2);
            if (this.corners + 1 > this.colors.length) this.colors = Arrays.copyOf(this.colors, this.colors.length * 2);
            this.data[this.size++] = x;
            this.data[this.size++] = y;
            this.data[this.size++] = z;
            this.data[this.size++] = u;
            this.data[this.size++] = v;
            this.colors[this.corners++] = color;
        }

        /** One billboard quad, corner order (-r+u, -r-u, +r-u, +r+u). */
        void quad(final Vector3f p, final Vector3f right, final Vector3f up, final float half, final int color) {
            final float rx = right.x * half, ry = right.y * half, rz = right.z * half;
            final float ux = up.x * half, uy = up.y * half, uz = up.z * half;
            this.put(p.x - rx + ux, p.y - ry + uy, p.z - rz + uz, 0, 0, color);
            this.put(p.x - rx - ux, p.y - ry - uy, p.z - rz - uz, 0, 1, color);
            this.put(p.x + rx - ux, p.y + ry - uy, p.z + rz - uz, 1, 1, color);
            this.put(p.x + rx + ux, p.y + ry + uy, p.z + rz + uz, 1, 0, color);
        }
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface FxSink {
        void accept(float x, float y, float z, int color, float u, float v);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface VertexSink {
        void accept(float x, float y, float z, float u, float v, float nx, float ny, float nz);
    }

    /** Sprite kinds, each with its own texture under textures/pets/fx_<kind>.png. */
    private static final String[] SPRITES = { "z", "smoke", "heart", "note", "star", "bubble" };

    private static FxBatch[] buildFx(final PetBrain brain, final float ox, final float oy, final float oz, final Scratch sc) {
        final FxBatch[] out = sc.fx;
        for (final FxBatch batch : out) { batch.size = 0; batch.corners = 0; }
        final float[] rot = PvpCompat.cameraRotation();
        // Builds the camera's view direction from yaw and pitch in degrees. Right is taken
        // horizontal and up as right x forward, so billboards stay level even when the camera
        // pitches.
        final double yaw = Math.toRadians(rot[0]), pitch = Math.toRadians(rot[1]);
        final Vector3f forward = new Vector3f(
                (float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
        final Vector3f right = new Vector3f(-forward.z, 0f, forward.x).normalize();
        final Vector3f up = new Vector3f(right).cross(forward).normalize();
        final Vector3f p = new Vector3f();
        final Vector3f scale = new Vector3f();
        for (final PetBrain.FxSource source : brain.fx) {
            final PetModel.Clip clip = source.clip;
            source.space.getScale(scale);
            // Assumes the space has uniform scale and reads only x.
            final float unit = scale.x; // uniform model scale
            // positions are stored in 1/8 units, colors and sizes in hundredths
            final short[] dots = clip.dots;
            // Each dot takes 7 shorts: x, y, z, r, g, b and size. dotStart needs one more entry
            // than the clip has frames, so that frame + 1 bounds the last frame.
            for (int i = clip.dotStart[source.frame]; i < clip.dotStart[source.frame + 1]; i += 7) {
                source.space.transformPosition(dots[i] / 8f, dots[i + 1] / 8f, dots[i + 2] / 8f, p).add(ox, oy, oz);
                final float r = dots[i + 3] / 100f, g = dots[i + 4] / 100f, b = dots[i + 5] / 100f;
                // The color is normalised by its brightest channel, and that peak moves into
                // alpha. A dot of (0.5, 0.25, 0) draws as (1, 0.5, 0) at alpha 0.5 times the
                // weight. Near-black dots are skipped.
                final float peak = Math.max(r, Math.max(g, b));
                if (peak < 0.01f) continue;
                final int color = argb(Math.min(peak, 1f) * source.weight, r / peak, g / peak, b / peak);
                out[0].quad(p, right, up, (dots[i + 6] / 100f) * 0.482f * unit * 0.5f, color);
            }
            final short[] sprites = clip.sprites;
            // Each sprite takes 9 shorts: kind, x, y, z, size, alpha in thousandths, then r, g, b
            // out of 255. An unknown kind is skipped, not clamped.
            for (int i = clip.spriteStart[source.frame]; i < clip.spriteStart[source.frame + 1]; i += 9) {
                final int kind = sprites[i];
                if (kind < 0 || kind >= PetRenderer.SPRITES.length) continue;
                source.space.transformPosition(sprites[i + 1] / 8f, sprites[i + 2] / 8f, sprites[i + 3] / 8f, p).add(ox, oy, oz);
                final int color = argb(sprites[i + 5] / 1000f * source.weight,
                        sprites[i + 6] / 255f, sprites[i + 7] / 255f, sprites[i + 8] / 255f);
                // Kind k goes to fx batch 1 + k, because batch 0 is reserved for the glow dots.
                out[1 + kind].quad(p, right, up, (sprites[i + 4] / 100f) * unit * 0.5f, color);
            }
        }
        return out;
    }

    private static void emitFx(final FxBatch batch, final Matrix4f pose, final FxSink sink) {
        final Vector3f p = new Vector3f();
        for (int i = 0, q = 0; i < batch.size; i += 5, ++q) {
            pose.transformPosition(batch.data[i], batch.data[i + 1], batch.data[i + 2], p);
            sink.accept(p.x, p.y, p.z, batch.colors[q], batch.data[i + 3], batch.data[i + 4]);
        }
    }

    // ===================== submission (one command queue pass for every frame) =====================

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> submit(context.matrices(), context.commandQueue()));
    }

    private static class_2960 id(final String path) {
        return class_2960.method_60655("velo-client", path);
    }

    private static void submit(final class_4587 matrices, final class_11659 queue) {
        // Advancing the pass counter here is what tells scratch() which scratches were already
        // used during this pass.
        PetRenderer.submitFrame += 1;
        for (final PetsModule.Frame frame : PetsModule.frames()) PetRenderer.submitOne(matrices, queue, frame);
    }

    private static void submitOne(final class_4587 matrices, final class_11659 queue, final PetsModule.Frame frame) {
        final PetModel model = frame.brain().model;
        final PetPose pose = frame.brain().out;
        final int light = PetRenderer.light(frame.x(), frame.y(), frame.z());
        final int overlay = class_4608.field_21444;
        // One scratch is shared by build and buildFx, so both fill buffers that the queued lambdas
        // read later.
        final Scratch sc = scratch(frame.brain());
        for (final Batch batch : build(frame.brain(), frame.ox(), frame.oy(), frame.oz(), sc)) {
            final PetModel.Material m = model.materials[batch.material];
            // The lambdas capture the data array and size, not the batch. If the buffer grows on a
            // later build, that build writes into a new array.
            final float alpha = pose.opacity[batch.material];
            final float[] data = batch.data;
            final int size = batch.size;
            // skin materials wear the frame's skin when it has one, otherwise the model's own texture
            final class_2960 texture = m.skin && frame.skin() != null ? (class_2960) frame.skin()
                    : m.color >= 0 ? id(model.textures[m.color]) : null;
            if (texture != null) {
                final class_1921 layer = m.transparent ? class_12249.method_76000(texture)
                        : class_12249.method_75994(texture);
                // Only transparent materials carry the pose opacity. Opaque ones always draw at
                // full alpha.
                final int color = argb(m.transparent ? alpha : 1f, 1f, 1f, 1f);
                queue.method_73483(matrices, layer, (entry, consumer) -> emit(data, size, entry.method_23761(),
                        (x, y, z, u, v, nx, ny, nz) -> consumer.method_23919(x, y, z, color, u, v,
                                overlay, light, nx, ny, nz)));
            }
            // emissive overlay: same quads again on the glow layer at full brightness
            final float glow = PetRenderer.glow(pose.emissive[batch.material]) * (m.transparent ? alpha : 1f);
            if (m.emissive >= 0 && glow > 0.01f) {
                final float[] tint = pose.emissiveColor;
                final int color = argb(glow, tint[batch.material * 3], tint[batch.material * 3 + 1],
                        tint[batch.material * 3 + 2]);
                queue.method_73483(matrices, class_12249.method_76014(PetRenderer.id(model.textures[m.emissive])),
                        (entry, consumer) -> emit(data, size, entry.method_23761(),
                                (x, y, z, u, v, nx, ny, nz) -> consumer.method_23919(x, y, z, color, u, v,
                                        overlay, 0xF000F0, nx, ny, nz)));
            }
        }
        // floating particles, full-bright
        final FxBatch[] fx = buildFx(frame.brain(), frame.ox(), frame.oy(), frame.oz(), sc);
        for (int i = 0; i < fx.length; ++i) {
            final FxBatch batch = fx[i];
            if (batch.size == 0) continue;
            final class_1921 layer = i == 0 ? class_12249.method_76014(PetRenderer.id("textures/pets/fx_glow.png"))
                    : class_12249.method_76000(PetRenderer.id("textures/pets/fx_" + PetRenderer.SPRITES[i - 1] + ".png"));
            queue.method_73483(matrices, layer, (entry, consumer) -> emitFx(batch, entry.method_23761(),
                    (x, y, z, color, u, v) -> consumer.method_23919(x, y, z, color, u, v,
                            overlay, 0xF000F0, 0f, 1f, 0f)));
        }
    }

    private static int light(final double x, final double y, final double z) {
        final class_638 world = class_310.method_1551().field_1687;
        // Without a loaded world, full brightness is used instead of sampling light.
        return world == null ? 0xF000F0 : class_761.method_23794(world, class_2338.method_49637(x, y, z));
    }

    /** Transforms packed batch vertices and normals by the pose and feeds them to the sink. */
    private static void emit(final float[] data, final int size, final Matrix4f pose, final VertexSink sink) {
        final Vector3f p = new Vector3f();
        final Vector3f nrm = new Vector3f();
        for (int i = 0; i < size; i += 8) {
            pose.transformPosition(data[i], data[i + 1], data[i + 2], p);
            // The normal is renormalised after the transform, because the pose may scale.
            pose.transformDirection(data[i + 5], data[i + 6], data[i + 7], nrm).normalize();
            sink.accept(p.x, p.y, p.z, data[i + 3], data[i + 4], nrm.x, nrm.y, nrm.z);
        }
    }
}
