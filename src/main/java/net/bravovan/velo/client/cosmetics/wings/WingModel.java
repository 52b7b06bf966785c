package net.bravovan.velo.client.cosmetics.wings;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A wing mesh parsed from its bundled .vmesh resource: one or more halves,
 * each in model units relative to its own pivot.
 */
public final class WingModel {
    /** One wing half (one side of the player). */
    public static final class Half {
        /** +1 if the wing extends toward +X, -1 toward -X. */
        public final int side;
        /** Interleaved position[3] + normal[3] per vertex, model units. */
        public final float[] geometry;
        /** Interleaved UV[2] per vertex. */
        public final float[] uv;
        /** Per-vertex 0 at the root → 1 at the tip, along the spanwise (X) axis. */
        public final float[] weight;
        /** Triangle vertex indices. */
        public final int[] triangles;
        /** Ribbon-writhe rig for this side, or null. */
        public final WingRigs.Arms arms;
        /** Reusable scratch for the writhe-deformed geometry. */
        public final float[] posed;
        /** Per-vertex gear group index, or -1 for the static skin. */
        public final int[] gear;
        /** Per-group pivot in scaled wing space: (x, y) pairs. */
        public final float[] gearPivot;
        /** Per-group rotation ratio. */
        public final float[] gearRatio;
        /** Per-vertex glow strength from the texture (glow + particles). */
        public final float[] glowMask;
        /** Per-vertex pattern key (glow). */
        public final float[] glowKey;
        /** Eligible particle emitter vertices (particle effects). */
        public final int[] sources;

        Half(int side, float[] geometry, float[] uv, float[] weight, int[] triangles) {
            this(side, geometry, uv, weight, triangles, null, null, null, null, null, null, null);
        }
        Half(int side, float[] geometry, float[] uv, float[] weight, int[] triangles,
             int[] gear, float[] gearPivot, float[] gearRatio, WingRigs.Arms arms,
             float[] glowMask, float[] glowKey, int[] sources) {
            this.side = side;
            this.geometry = geometry;
            this.arms = arms;
            // Writhe scratch is allocated once per half and shared by every deform call on this
            // model.
            this.posed = arms == null ? null : new float[geometry.length];
            this.glowMask = glowMask;
            this.glowKey = glowKey;
            this.sources = sources;
            this.uv = uv;
            this.weight = weight;
            this.triangles = triangles;
            this.gear = gear;
            this.gearPivot = gearPivot;
            this.gearRatio = gearRatio;
        }

        public int vertexCount() {
            // The vertex count comes from the UV array (2 floats per vertex), so UV, geometry and
            // weight must stay the same length in vertices.
            return uv.length / 2;
        }
    }

    public final Half[] halves;
    /** Caustic shimmer settings, or null. */
    public final WingRigs.Shine shine;
    /** Overlay effect, or null. */
    public final WingRigs.Effect effect;

    private WingModel(Half[] halves) { this(halves, null, null); }
    private WingModel(Half[] halves, WingRigs.Shine shine, WingRigs.Effect effect) {
        this.halves = halves;
        this.shine = shine;
        this.effect = effect;
    }

    /**
     * Attach the procedural rig of one of the bundled cosmetics: a ribbon-arm
     * writhe ({@code tentacle} or effects with their own motion), the
     * inner gear mechanism, and the glow mask read from the wing's
     * texture where an effect uses it.
     */
    public WingModel withRig(String id, float scale, boolean tentacle, WingRigs.Sampler sampler) {
        // Gears are appended first, so later radius, mask and arm computations see the gear
        // vertices as part of the mesh.
        WingModel base = withGears(id, scale);
        WingRigs.Effect effect = WingRigs.effect(id);
        WingRigs.Motion motion = tentacle ? WingRigs.Motion.WRITHE :
            (effect != null ? effect.motion() : null);
        WingRigs.Shine shine = WingRigs.shine(id);
        // With no writhe, effect or shine for this id, the gear-only model is returned unchanged.
        if (motion == null && effect == null && shine == null) return base;
        Half[] out = new Half[base.halves.length];
        for (int index = 0; index < out.length; index++) {
            Half half = base.halves[index];
            int count = half.vertexCount();
            float[] g = half.geometry;
            // Floor keeps the distance normalisation from dividing by zero on an empty or
            // degenerate half.
            float radius = 1e-4f;
            for (int v = 0; v < count; v++)
                radius = Math.max(radius, (float) Math.sqrt(g[v * 6] * g[v * 6] + g[v * 6 + 1] * g[v * 6 + 1]
                    + g[v * 6 + 2] * g[v * 6 + 2]));
            // Overlay masks sampled from the wing texture.
            float[] glowMask = null, glowKey = null;
            if (effect != null && effect.glow() != null && sampler != null) {
                glowMask = new float[count];
                glowKey = new float[count];
                for (int v = 0; v < count; v++) {
                    glowMask[v] = WingRigs.mask(effect.glow(), sampler.argb(half.uv[v * 2], half.uv[v * 2 + 1]));
                    float distance = (float) Math.sqrt(g[v * 6] * g[v * 6] + g[v * 6 + 1] * g[v * 6 + 1] + g[v * 6 + 2] * g[v * 6 + 2]) / radius;
                    glowKey[v] = WingRigs.glowKey(effect.glow().pattern(), g[v * 6], g[v * 6 + 1], g[v * 6 + 2], half.side, distance);
                }
            }
            int[] sources = null;
            // When there are particles, sources is never empty unless the half has no vertices,
            // thanks to the fallback below.
            if (effect != null && effect.particles().length > 0) {
                List<Integer> keep = new ArrayList<>();
                for (int v = 0; v < count; v++) {
                    float distance = (float) Math.sqrt(g[v * 6] * g[v * 6] + g[v * 6 + 1] * g[v * 6 + 1] + g[v * 6 + 2] * g[v * 6 + 2]) / radius;
                    boolean eligible = switch (effect.source()) {
                        // A GLOW source with no sampler or no glow mask selects nothing, so it
                        // falls back to all vertices.
                        case GLOW -> glowMask != null && glowMask[v] > 0.5f;
                        case TIPS -> distance > 0.6f;
                        case ANY -> true;
                    };
                    if (eligible) keep.add(v);
                }
                // A sparse texture can leave the mask nearly empty —
                // never strand the emission loop without anything to emit from.
                if (keep.size() < 8) {
                    keep.clear();
                    for (int v = 0; v < count; v++) keep.add(v);
                }
                sources = keep.stream().mapToInt(Integer::intValue).toArray();
            }
            WingRigs.Arms arms = motion == null ? null : WingRigs.arms(g, 6, half.triangles, motion);
            out[index] = new Half(half.side, g, half.uv, half.weight, half.triangles,
                half.gear, half.gearPivot, half.gearRatio, arms, glowMask, glowKey, sources);
        }
        return new WingModel(out, shine, effect);
    }

    /** Attach the gear mechanism of a rig-driven cosmetic to every half. */
    private WingModel withGears(String id, float scale) {
        // With no rig, this instance itself is returned with no copy, so halves may be shared.
        WingRigs.Rig rig = WingRigs.rig(id);
        if (rig == null) return this;
        Half[] out = new Half[halves.length];
        for (int index = 0; index < halves.length; index++) {
            Half half = halves[index];
            int base = half.vertexCount();
            WingRigs.GearMesh[] meshes = new WingRigs.GearMesh[rig.gears().length];
            int extraVertices = 0, extraIndices = 0;
            for (int g = 0; g < meshes.length; g++) {
                meshes[g] = WingRigs.gearMesh(rig.gears()[g], rig, half.side, scale);
                extraVertices += meshes[g].uv().length / 2;
                extraIndices += meshes[g].triangles().length;
            }
            // The skin data is copied unchanged at the front. Gear vertices follow, so skin
            // indices and the existing triangles stay valid.
            float[] geometry = Arrays.copyOf(half.geometry, (base + extraVertices) * 6);
            float[] uv = Arrays.copyOf(half.uv, (base + extraVertices) * 2);
            float[] weight = Arrays.copyOf(half.weight, base + extraVertices);
            int[] triangles = Arrays.copyOf(half.triangles, half.triangles.length + extraIndices);
            int[] gear = new int[base + extraVertices];
            // Skin vertices get group -1, which deform treats as not part of any gear.
            Arrays.fill(gear, -1);
            float[] pivot = new float[meshes.length * 2];
            float[] ratio = new float[meshes.length];
            int vertexOffset = base, indexOffset = half.triangles.length;
            for (int g = 0; g < meshes.length; g++) {
                WingRigs.Gear spec = rig.gears()[g];
                // Spec pivots are mirrored per side and flipped into the game frame.
                float pivotX = half.side * spec.x() * scale;
                float pivotY = -spec.y() * scale;
                float pivotZ = -spec.z() * scale;
                pivot[g * 2] = pivotX;
                pivot[g * 2 + 1] = pivotY;
                ratio[g] = spec.ratio();
                // Give the gear the span weight of the nearest skin vertex so it
                // bends together with the wing.
                float weightAtPivot = 0f, bestDistance = Float.MAX_VALUE;
                for (int v = 0; v < base; v++) {
                    float dx = half.geometry[v * 6] - pivotX;
                    float dy = half.geometry[v * 6 + 1] - pivotY;
                    float distance = dx * dx + dy * dy;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        weightAtPivot = half.weight[v];
                    }
                }
                WingRigs.GearMesh gearMesh = meshes[g];
                int gearVertexCount = gearMesh.uv().length / 2;
                for (int v = 0; v < gearVertexCount; v++) {
                    geometry[(vertexOffset + v) * 6]     = gearMesh.geometry()[v * 6] + pivotX;
                    geometry[(vertexOffset + v) * 6 + 1] = gearMesh.geometry()[v * 6 + 1] + pivotY;
                    geometry[(vertexOffset + v) * 6 + 2] = gearMesh.geometry()[v * 6 + 2] + pivotZ;
                    System.arraycopy(gearMesh.geometry(), v * 6 + 3, geometry, (vertexOffset + v) * 6 + 3, 3);
                    uv[(vertexOffset + v) * 2] = gearMesh.uv()[v * 2];
                    uv[(vertexOffset + v) * 2 + 1] = gearMesh.uv()[v * 2 + 1];
                    weight[vertexOffset + v] = weightAtPivot;
                    gear[vertexOffset + v] = g;
                }
                for (int i = 0; i < gearMesh.triangles().length; i++)
                    triangles[indexOffset + i] = gearMesh.triangles()[i] + vertexOffset;
                vertexOffset += gearVertexCount;
                indexOffset += gearMesh.triangles().length;
            }
            out[index] = new Half(half.side, geometry, uv, weight, triangles,
                gear, pivot, ratio, null, null, null, null);
        }
        return new WingModel(out);
    }

    /** Load the baked resource for a wing id and apply the render scale. */
    public static WingModel load(String id, float scale) throws IOException {
        String path = "/assets/velo-client/cosmetics/wings/" + id + ".vmesh";
        try (InputStream in = WingModel.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing " + path);
            return read(in, path, scale);
        }
    }

    /** Parse the baked resource format. */
    public static WingModel read(InputStream raw, String path, float scale) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
        byte[] magic = new byte[4];
        in.readFully(magic);
        // The format is the 4-byte ASCII tag followed by version int 1. Anything else is rejected
        // before sizes are read.
        if (!"VMSH".equals(new String(magic, StandardCharsets.US_ASCII)) || in.readInt() != 1)
            throw new IOException("Not a wing mesh: " + path);
        int halfCount = in.readInt();
        // Counts are bounded before allocating, so a damaged header cannot request huge arrays.
        if (halfCount < 1 || halfCount > 4) throw new IOException("Damaged wing mesh: " + path);

        Half[] halves = new Half[halfCount];
        for (int half = 0; half < halfCount; half++) {
            float pivotX = in.readFloat(), pivotY = in.readFloat(), pivotZ = in.readFloat();
            // Floored so the weight division below never divides by zero or flips sign.
            float spanX = Math.max(0.001f, in.readFloat());
            int vertexCount = in.readInt();
            if (vertexCount < 0 || vertexCount > 200_000) throw new IOException("Damaged wing mesh: " + path);
            float[] geometry = new float[vertexCount * 6];
            float[] uv = new float[vertexCount * 2];
            float[] weight = new float[vertexCount];
            float sideSum = 0f;
            for (int v = 0; v < vertexCount; v++) {
                // Flip Y and Z into the game frame. Negating two axes is a 180°
                // rotation, so triangle winding is preserved.
                float px = in.readFloat() - pivotX;
                float py = in.readFloat() - pivotY;
                float pz = in.readFloat() - pivotZ;
                float nx = in.readFloat(), ny = in.readFloat(), nz = in.readFloat();
                geometry[v * 6]     = px * scale;
                geometry[v * 6 + 1] = -py * scale;
                geometry[v * 6 + 2] = -pz * scale;
                geometry[v * 6 + 3] = nx;
                geometry[v * 6 + 4] = -ny;
                geometry[v * 6 + 5] = -nz;
                uv[v * 2]     = in.readFloat();
                uv[v * 2 + 1] = in.readFloat();
                // 0 at the root → 1 at the tip along the spanwise axis.
                weight[v] = Math.min(1f, Math.abs(px) / spanX);
                sideSum += px;
            }
            int indexCount = in.readInt();
            // Indices must form whole triangles, and each index is checked against this half's
            // vertex count.
            if (indexCount < 0 || indexCount % 3 != 0 || indexCount > 600_000) throw new IOException("Damaged wing mesh: " + path);
            int[] triangles = new int[indexCount];
            for (int i = 0; i < indexCount; i++) {
                int index = in.readInt();
                if (index < 0 || index >= vertexCount) throw new IOException("Damaged wing mesh: " + path);
                triangles[i] = index;
            }
            // A half whose vertices lie mostly at -X is side -1.
            halves[half] = new Half(sideSum < 0f ? -1 : 1, geometry, uv, weight, triangles);
        }
        return new WingModel(halves);
    }
}
