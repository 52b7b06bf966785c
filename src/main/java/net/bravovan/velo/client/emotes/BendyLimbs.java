package net.bravovan.velo.client.emotes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.mixin.ModelPartSplitAccessor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bendy limbs for emotes. Each arm and leg cube (and its overlay layer) is
 * split into an upper half that stays on the limb and a lower half hung off a
 * hinge at the middle, so an emote can bend the elbow or knee.
 */
@Environment(EnvType.CLIENT)
public final class BendyLimbs {
    private BendyLimbs() {}

    /**
     * The index here matches the row in UV and the limb order returned by limbs().
     */
    private static final String[] LAYERS = {"right_sleeve", "left_sleeve", "right_pants", "left_pants"};
    /** Skin UVs per limb: base cube u, v, then its overlay layer u, v. */
    private static final int[][] UV = {{40, 16, 40, 32}, {32, 48, 48, 48}, {0, 16, 0, 32}, {16, 48, 0, 48}};
    /**
     * Weak keys let the split state go away together with its model part. A null value records a
     * limb that couldn't be split, so the split isn't attempted again.
     */
    private static final Map<class_630, Joint[]> JOINTS = new WeakHashMap<>();

    /** A cube whose vertices can be moved in place; renders them through the pose matrix. */
    @Environment(EnvType.CLIENT)
    static final class BendCube extends class_630.class_628 {
        BendCube(int u, int v, float x, float y, float z, float sx, float sy, float sz,
                 float grow, Set<class_2350> visible) {
            // The texture size is fixed at 64x64, which matches the skin UVs in UV.
            super(u, v, x, y, z, sx, sy, sz, grow, grow, grow, false, 64, 64, visible);
        }

        /** Emits every polygon with the pose matrix and normal transform applied. */
        @Override
        public void method_32089(class_4587.class_4665 entry, class_4588 buf, int light, int overlay, int color) {
            // Vertices are transformed here at draw time, so vertex edits made by deform show up
            // on the next frame.
            Matrix4f m = entry.method_23761();
            Vector3f v = new Vector3f();
            for (class_630.class_593 poly : this.field_3649) {
                Vector3f n = entry.method_56821(poly.comp_3185(), v);
                float nx = n.x(), ny = n.y(), nz = n.z();
                for (class_630.class_618 vx : poly.comp_3184()) {
                    Vector3f p = m.transformPosition(vx.method_74250(), vx.method_74251(), vx.method_74252(), v);
                    buf.method_23919(p.x(), p.y(), p.z(), color, vx.comp_3187(), vx.comp_3188(), overlay, light, nx, ny, nz);
                }
            }
        }
    }

    /** One layer of a limb, split in two at the middle, with its hinge. */
    @Environment(EnvType.CLIENT)
    private static final class Joint {
        class_630 hinge;     // pivots at the joint, carries the X bend
        class_630 fold;      // child of the hinge, carries the Z bend and the lower half
        BendCube upper;      // stays on the limb, its joint end deformed
        BendCube lower;      // hanging off fold, its joint end deformed
        class_630.class_618[][] upperRest;
        class_630.class_618[][] lowerRest;
        float cx, jy, cz;    // hinge point, limb-local
        boolean bent;

        /** Bends the lower half by bx about X and bz about Z; both halves' joint ends are
         * deformed to close the seam, and restored once the bend is back to zero. */
        void set(float bx, float bz) {
            hinge.field_3654 = bx;
            fold.field_3674 = bz;
            // Angles below 1e-4 count as zero. An unbent joint that stays still returns early and
            // skips the vertex work.
            boolean still = Math.abs(bx) < 1.0e-4f && Math.abs(bz) < 1.0e-4f;
            if (still && !bent) return;
            bent = !still;
            if (still) {
                restore(upper, upperRest);
                restore(lower, lowerRest);
                return;
            }
            // Each half's joint end turns halfway, so the seam closes up.
            Quaternionf q = new Quaternionf().rotationX(bx).rotateZ(bz);
            // Slerp from identity by 0.5 gives half the bend. The lower half gets the inverse of
            // that, so the two joint ends meet in the middle.
            Quaternionf up = new Quaternionf().slerp(q, 0.5f);
            Quaternionf low = new Quaternionf(up).conjugate();
            Vector3f v = new Vector3f();
            deform(upper, upperRest, true, up, v);
            deform(lower, lowerRest, false, low, v);
        }

        /**
         * Vertex arrays are rewritten in place from the rest snapshot. This depends on the polygon
         * order being the same as when rest() captured it.
         */
        private static void restore(BendCube cube, class_630.class_618[][] rest) {
            for (int i = 0; i < cube.field_3649.length; i++) {
                System.arraycopy(rest[i], 0, cube.field_3649[i].comp_3184(), 0, rest[i].length);
            }
        }

        private void deform(BendCube cube, class_630.class_618[][] rest, boolean up, Quaternionf q, Vector3f v) {
            for (int i = 0; i < cube.field_3649.length; i++) {
                class_630.class_618[] dst = cube.field_3649[i].comp_3184();
                class_630.class_618[] src = rest[i];
                for (int v0 = 0; v0 < src.length; v0++) {
                    class_630.class_618 o = src[v0];
                    // Only vertices at the joint end swing; the rest keep their rest position.
                    boolean curve = up ? o.comp_4805() > jy - 3 : o.comp_4805() < 3;
                    if (!curve) { dst[v0] = o; continue; }
                    if (up) {
                        // Upper vertices are rotated about the hinge centre with y flattened to 0,
                        // which places them on the joint plane.
                        v.set(o.comp_4804() - cx, 0, o.comp_4806() - cz).rotate(q);
                        dst[v0] = new class_630.class_618(cx + v.x, jy + v.y, cz + v.z, o.comp_3187(), o.comp_3188());
                    } else {
                        // Lower vertices are already hinge-relative, because the lower cube was
                        // built offset by -cx and -cz.
                        v.set(o.comp_4804(), 0, o.comp_4806()).rotate(q);
                        dst[v0] = new class_630.class_618(v.x, v.y, v.z, o.comp_3187(), o.comp_3188());
                    }
                }
            }
        }
    }

    private static class_630[] limbs(class_572<?> model) {
        return new class_630[]{model.field_3401, model.field_27433, model.field_3392, model.field_3397};
    }

    /** Straightens any split limbs of this model. */
    public static void reset(class_572<?> model) {
        // Only limbs that were split can carry a bend, so skip the loop until
        // something has been.
        if (JOINTS.isEmpty()) return;
        for (class_630 limb : limbs(model)) {
            Joint[] jj = JOINTS.get(limb);
            if (jj != null) {
                // The overlay joint can be null when that layer wasn't a single cube.
                for (Joint j : jj) if (j != null) j.set(0, 0);
            }
        }
    }

    /** If the pose has bending switched on (slot 56), copies each limb's rotation
     * from its bend block into the limb's own rotation slots. */
    public static boolean prepare(float[] pose) {
        // The pose must have at least 57 entries and slot 56 must be at least 0.5, otherwise
        // bending is treated as off and the pose is left untouched.
        if (pose.length < 57 || pose[56] < 0.5f) return false;
        for (int i = 0; i < 4; i++) {
            // For example, limb 1 reads slots 41 to 45 and writes slots 18+3 to 18+5, taking its
            // rotation from bend slots +2 to +4.
            int src = 36 + i * 5;    // the limb's bend block
            int dst = 12 + i * 6;    // the limb's pose block
            pose[dst + 3] = pose[src + 2];
            pose[dst + 4] = pose[src + 3];
            pose[dst + 5] = pose[src + 4];
        }
        return true;
    }

    public static void apply(class_572<?> model, float[] pose, float w) {
        class_630[] limbs = limbs(model);
        for (int i = 0; i < 4; i++) {
            // The split happens lazily on the first apply. A null result is cached, so a limb that
            // failed stays rigid from then on.
            Joint[] jj = JOINTS.computeIfAbsent(limbs[i], BendyLimbs::split);
            if (jj == null) continue;
            // +0 bend about X, +1 bend about Z.
            int b = 36 + i * 5;
            // Each bend is scaled by w, so w=0 gives a straight limb.
            for (Joint j : jj) if (j != null) j.set(pose[b] * w, pose[b + 1] * w);
        }
    }

    private static Joint[] split(class_630 arm) {
        try {
            int layer = -1;
            // The limb's layer is found from the overlay child it owns. If more than one matches,
            // the last one wins.
            for (int i = 0; i < LAYERS.length; i++) if (arm.method_41919(LAYERS[i])) layer = i;
            if (layer < 0) return null;
            ModelPartSplitAccessor acc = (ModelPartSplitAccessor) (Object) arm;
            List<class_630.class_628> cubes = acc.velo$cubes();
            // Only a single cube exactly 12 units tall is split, because cut() assumes two halves
            // of 6 units each.
            if (cubes.size() != 1 || Math.abs(cubes.get(0).field_3647 - cubes.get(0).field_3644 - 12) > 0.01f) {
                return null;
            }
            class_630.class_628 box = cubes.get(0);
            Joint base = cut(arm, box, UV[layer][0], UV[layer][1], 0.0f);
            class_630 skin = arm.method_32086(LAYERS[layer]);
            ModelPartSplitAccessor sacc = (ModelPartSplitAccessor) (Object) skin;
            // A layer that isn't a single cube stays rigid.
            Joint s = sacc.velo$cubes().size() == 1
                    ? cut(skin, box, UV[layer][2], UV[layer][3], 0.25f) : null;
            return new Joint[]{base, s};
        } catch (RuntimeException | LinkageError e) {
            BravoVan.LOGGER.warn("Bendy limbs: couldn't split a limb", e);
            return null;
        }
    }

    /** Split one layer of a limb at its midpoint and add the hinge. */
    private static Joint cut(class_630 arm, class_630.class_628 box, int u0, int v0, float grow) {
        float bx = box.field_3645, by = box.field_3644, bz = box.field_3643;
        float dx = box.field_3648 - box.field_3645;
        float dz = box.field_3646 - box.field_3643;
        // For example, a box starting at y=-2 has its joint at jy=4.
        float cx = bx + dx / 2f, cz = bz + dz / 2f, jy = by + 6;

        // The upper half leaves out the face at the joint, since the lower half's cap covers that
        // side.
        EnumSet<class_2350> notBottom = EnumSet.complementOf(EnumSet.of(class_2350.field_11036));
        Set<class_2350> sides = EnumSet.of(class_2350.field_11043, class_2350.field_11035,
                class_2350.field_11034, class_2350.field_11039);

        BendCube upper = new BendCube(u0, v0, bx, by, bz, dx, 6, dz, grow, notBottom);
        // Hanging off the hinge, the lower half pivots about its own top.
        BendCube lower = new BendCube(u0, v0 + 6, bx - cx, 0, bz - cz, dx, 6, dz, grow, sides);
        // The cross-section under the hinge, tilted with the lower half so a
        // bent joint shows a continuous sleeve, not a hole.
        class_630.class_628 cap = new class_630.class_628(u0, v0, bx - cx, 6, bz - cz, dx, 0, dz,
                grow, grow, grow, false, 64, 64, EnumSet.of(class_2350.field_11036));

        ModelPartSplitAccessor acc = (ModelPartSplitAccessor) (Object) arm;
        // The lower half sits on its own child of the hinge, so the X and Z
        // bends are applied on separate parts.
        class_630 lowerPart = new class_630(List.of(lower, cap), new HashMap<>());
        class_630 hinge = new class_630(List.of(), new HashMap<>(Map.<String, class_630>of("velo_fold", lowerPart)));
        // Pivot at the joint, centred on the limb.
        hinge.method_41918(class_5603.method_32090(cx, jy, cz));
        hinge.method_41923();
        Map<String, class_630> ch = new HashMap<>(acc.velo$children());
        ch.put("velo_hinge", hinge);
        acc.velo$setChildren(ch);
        // The original cube is replaced by the upper half only. The lower half is drawn through
        // the hinge child.
        acc.velo$setCubes(List.of(upper));

        Joint j = new Joint();
        j.hinge = hinge;
        j.fold = lowerPart;
        j.upper = upper;
        j.lower = lower;
        // Rest snapshots are taken before any deform, and later bends are computed from them.
        j.upperRest = rest(upper);
        j.lowerRest = rest(lower);
        j.cx = cx; j.jy = jy; j.cz = cz;
        return j;
    }

    private static class_630.class_618[][] rest(BendCube cube) {
        class_630.class_618[][] out = new class_630.class_618[cube.field_3649.length][];
        // Each vertex array is cloned, so deform writing into the cube doesn't change the
        // snapshot.
        for (int i = 0; i < out.length; i++) out[i] = cube.field_3649[i].comp_3184().clone();
        return out;
    }
}
