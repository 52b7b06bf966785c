package net.bravovan.velo.dev.pets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One frame's worth of animation: the per-node TRS, root transform and material values, filled in by a
 * clip at a fractional time. Reused every frame; blending happens in place.
 */
@Environment(EnvType.CLIENT)
final class PetPose {
    final float[] p, q, s, v;
    final float[] rootP = new float[3];
    /**
     * The root starts at the identity transform: zero position, identity rotation, unit scale.
     */
    final float[] rootQ = { 0, 0, 0, 1 };
    final float[] rootS = { 1, 1, 1 };
    // Material tracks, indexed like the model's materials.
    final float[] emissive, opacity, emissiveColor;

    PetPose(PetModel model) {
        int n = model.nodes.length;
        p = new float[n * 3];
        q = new float[n * 4];
        s = new float[n * 3];
        v = new float[n];
        emissive = new float[model.materials.length];
        opacity = new float[model.materials.length];
        emissiveColor = new float[model.materials.length * 3];
    }

    /** Writes the pose for time {@code t}, in frames: interpolated between the two neighbours. */
    void sample(PetModel model, PetModel.Clip clip, float t) {
        int last = clip.frames - 1;
        // Time is clamped to the clip, so sampling past either end holds the first or last frame
        // rather than wrapping.
        t = Math.max(0, Math.min(last, t));
        // At the last frame b equals a, so the blend reads past no frame.
        int a = (int) Math.floor(t), b = Math.min(last, a + 1);
        float w = t - a;

        read(clip.root.p, 3, a, b, w, rootP, 0);
        readQ(clip.root.q, a, b, w, rootQ, 0);
        read(clip.root.s, 3, a, b, w, rootS, 0);
        // Node tracks are read by index, so a clip's nodes must line up with the model's nodes and
        // be no more in number.
        for (int i = 0; i < clip.nodes.length; i++) {
            PetModel.Channels c = clip.nodes[i];
            read(c.p, 3, a, b, w, p, i * 3);
            readQ(c.q, a, b, w, q, i * 4);
            read(c.s, 3, a, b, w, s, i * 3);
            // Visibility doesn't interpolate: it switches halfway between the frames.
            v[i] = c.v.length == 1 ? c.v[0] : (w < 0.5f ? c.v[a] : c.v[b]);
        }
        // Loops over the model's materials, so every clip needs a track for each material.
        for (int i = 0; i < emissive.length; i++) {
            float[] e = clip.emissive[i], o = clip.opacity[i];
            emissive[i] = e.length == 1 ? e[0] : e[a] + (e[b] - e[a]) * w;
            opacity[i] = o.length == 1 ? o[0] : o[a] + (o[b] - o[a]) * w;
            read(clip.emissiveColor[i], 3, a, b, w, emissiveColor, i * 3);
        }
    }

    /** Blends this pose {@code w} of the way towards {@code to}, in place. Transforms and colours
     *  interpolate; visibility switches at the halfway point. */
    void blendTowards(PetPose to, float w) {
        if (w <= 0) return;
        // Outside 0..1 the blend clamps: nothing changes, or the target is copied exactly.
        if (w >= 1) { copyFrom(to); return; }
        lerp(p, to.p, w);
        lerp(s, to.s, w);
        // Rotations blend per node through nlerp so they stay unit length and take the shorter
        // arc.
        for (int i = 0; i < q.length; i += 4) nlerp(q, i, to.q, i, w);
        for (int i = 0; i < v.length; i++) v[i] = w < 0.5f ? v[i] : to.v[i];
        lerp(rootP, to.rootP, w);
        lerp(rootS, to.rootS, w);
        nlerp(rootQ, 0, to.rootQ, 0, w);
        lerp(emissive, to.emissive, w);
        lerp(opacity, to.opacity, w);
        lerp(emissiveColor, to.emissiveColor, w);
    }

    /** Copies another pose's state. */
    void copyFrom(PetPose o) {
        System.arraycopy(o.p, 0, p, 0, p.length);
        System.arraycopy(o.q, 0, q, 0, q.length);
        System.arraycopy(o.s, 0, s, 0, s.length);
        System.arraycopy(o.v, 0, v, 0, v.length);
        System.arraycopy(o.rootP, 0, rootP, 0, 3);
        System.arraycopy(o.rootQ, 0, rootQ, 0, 4);
        System.arraycopy(o.rootS, 0, rootS, 0, 3);
        System.arraycopy(o.emissive, 0, emissive, 0, emissive.length);
        System.arraycopy(o.opacity, 0, opacity, 0, opacity.length);
        System.arraycopy(o.emissiveColor, 0, emissiveColor, 0, emissiveColor.length);
    }

    private static void read(float[] src, int width, int a, int b, float w, float[] dst, int at) {
        // A track exactly one entry wide is constant and ignores a, b and w.
        if (src.length == width) { // constant holds
            System.arraycopy(src, 0, dst, at, width);
            return;
        }
        for (int k = 0; k < width; k++) {
            float x = src[a * width + k];
            dst[at + k] = x + (src[b * width + k] - x) * w;
        }
    }

    /** Like {@code read}, for quaternions: a normalized lerp along the shorter arc. A track holding a
     *  single quaternion is constant. */
    private static void readQ(float[] src, int a, int b, float w, float[] dst, int at) {
        if (src.length == 4) {
            System.arraycopy(src, 0, dst, at, 4);
            return;
        }
        // Starts from frame a's rotation, then moves it towards frame b in place.
        System.arraycopy(src, a * 4, dst, at, 4);
        nlerp(dst, at, src, b * 4, w);
    }

    private static void lerp(float[] a, float[] b, float w) {
        for (int i = 0; i < a.length; i++) a[i] += (b[i] - a[i]) * w;
    }

    static void nlerp(float[] a, int ai, float[] b, int bi, float w) {
        // Opposite signs are the same rotation, not different ones to pass through.
        float dot = a[ai] * b[bi] + a[ai + 1] * b[bi + 1] + a[ai + 2] * b[bi + 2] + a[ai + 3] * b[bi + 3];
        // Flipping b onto a's hemisphere makes the blend take the shorter way round.
        float sign = dot < 0 ? -1 : 1;
        float len = 0;
        for (int k = 0; k < 4; k++) {
            a[ai + k] += ((b[bi + k] * sign) - a[ai + k]) * w;
            len += a[ai + k] * a[ai + k];
        }
        len = (float) Math.sqrt(len);
        // A near-zero length happens only when the ends almost cancel; the result is then left
        // unnormalized rather than divided by nearly zero.
        if (len > 1e-6f) for (int k = 0; k < 4; k++) a[ai + k] /= len;
    }
}
