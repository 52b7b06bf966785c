// Stand-in for the host game's net.minecraft.class_630: only what the client code names; no game logic.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class class_630 {
    /** pitch, yaw, roll (radians) and pivot x, y, z (model pixels): stored, posed by the caller. */
    public float field_3654, field_3675, field_3674, field_3657, field_3656, field_3655;
    /** cuboids */
    private List<class_628> field_3663;
    /** children */
    private Map<String, class_630> field_3661;
    private class_5603 defaultTransform;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    /** hasChild(name) */
    public boolean method_41919(String name) { return field_3661.containsKey(name); }

    /** getChild(name) */
    public class_630 method_32086(String name) {
        class_630 child = field_3661.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** setTransform(transform) */
    public void method_41918(class_5603 t) {
        field_3657 = t.x;
        field_3656 = t.y;
        field_3655 = t.z;
        field_3654 = t.pitch;
        field_3675 = t.yaw;
        field_3674 = t.roll;
    }

    /** Keeps the current transform as the default one. */
    public void method_41923() {
        defaultTransform = class_5603.method_32090(field_3657, field_3656, field_3655);
    }

    /** applyTransform(matrices): moves to the pivot (pixels / 16) and rotates Z, Y, X. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0f, field_3656 / 16.0f, field_3655 / 16.0f);
        // Unlike the game's part, nothing is scaled after the rotation, since this stub keeps no
        // scale.
        if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }

    /** forEachCuboid(matrices, consumer): every cuboid of this part and its children, with its pose and path. */
    public void method_35745(class_4587 matrices, class_6229 consumer) {
        visit(matrices, consumer, "");
    }

    private void visit(class_4587 matrices, class_6229 consumer, String path) {
        matrices.method_22903();
        method_22703(matrices);
        for (int i = 0; i < field_3663.size(); i++) consumer.visit(matrices.method_23760(), path, i, field_3663.get(i));
        field_3661.forEach((name, child) -> child.visit(matrices, consumer, path.isEmpty() ? name : path + "/" + name));
        matrices.method_22909();
    }

    /** CuboidConsumer */
    @FunctionalInterface
    public interface class_6229 {
        void visit(class_4587.class_4665 pose, String path, int index, class_628 cuboid);
    }

    /** Quad: four vertices and the face direction. */
    public record class_593(class_618[] comp_3184, Vector3fc comp_3185) {
    }

    /** Vertex: position in model pixels and texture u, v. */
    public record class_618(float comp_4804, float comp_4805, float comp_4806, float comp_3187, float comp_3188) {
        /** worldX(), worldY(), worldZ(): the position in blocks. */
        public float method_74250() { return comp_4804 / 16.0f; }
        public float method_74251() { return comp_4805 / 16.0f; }
        public float method_74252() { return comp_4806 / 16.0f; }
    }

    /** Cuboid: its box and one quad per visible side. */
    public static class class_628 {
        /** sides */
        public final class_593[] field_3649;
        /** minX, minY, minZ, maxX, maxY, maxZ */
        public final float field_3645, field_3644, field_3643, field_3648, field_3647, field_3646;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float extraX,
                float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight, Set<class_2350> sides) {
            field_3645 = x;
            field_3644 = y;
            field_3643 = z;
            field_3648 = x + sizeX;
            field_3647 = y + sizeY;
            field_3646 = z + sizeZ;
            float x0 = x - extraX, y0 = y - extraY, z0 = z - extraZ;
            float x1 = field_3648 + extraX, y1 = field_3647 + extraY, z1 = field_3646 + extraZ;
            List<class_593> quads = new ArrayList<>();
            for (class_2350 d : sides) {
                float[][] c = switch (d) {
                    case field_11033 -> new float[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
                    case field_11036 -> new float[][] {{x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}};
                    case field_11043 -> new float[][] {{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}};
                    case field_11035 -> new float[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}};
                    case field_11039 -> new float[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}};
                    case field_11034 -> new float[][] {{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}};
                };
                class_618[] vertices = new class_618[4];
                // Texture u and v are always 0 in this stub. The game's cuboid maps each face from
                // u, v, the texture size and mirror.
                for (int i = 0; i < 4; i++) vertices[i] = new class_618(c[i][0], c[i][1], c[i][2], 0f, 0f);
                quads.add(new class_593(vertices, new Vector3f(d.offsetX, d.offsetY, d.offsetZ)));
            }
            field_3649 = quads.toArray(new class_593[0]);
        }

        /** renderCuboid(entry, consumer, light, overlay, color) */
        public void method_32089(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay, int color) {
            // The entry's pose is ignored here, so positions and normals go out untransformed. The
            // game's cuboid multiplies them by the pose matrices.
            for (class_593 quad : field_3649) {
                for (class_618 v : quad.comp_3184()) {
                    consumer.method_23919(v.method_74250(), v.method_74251(), v.method_74252(), color, v.comp_3187(), v.comp_3188(),
                            overlay, light, quad.comp_3185().x(), quad.comp_3185().y(), quad.comp_3185().z());
                }
            }
        }
    }
}
