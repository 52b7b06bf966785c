/*
 * Draws emote effects on player models. register() attaches one instance to each matching player
 * renderer. Each render call picks an emitter: the shared preview emitter for menu avatars,
 * otherwise the one keyed by the player's UUID. It advances that emitter by wall-clock time and
 * lets it fill a Mesh, whose sprites, flat quads and beams are split into a solid or a glow
 * Buffer. Both buffers are submitted with the effect atlas. Then each prop view from the emitter
 * is drawn as a textured mesh, positioned at a body part or on the ground.
 */
package net.bravovan.velo.client.cosmetics.render;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.bravovan.velo.client.emotes.EmoteEffects;
import net.bravovan.velo.client.emotes.EmoteFx;
import net.bravovan.velo.client.emotes.EmoteProps;
import net.bravovan.velo.client.gui.widget.MenuAvatar;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Emote visual effects as a feature renderer on the player model
 * ({@link #register()}). It advances the active {@link EmoteFx.Emitter},
 * takes the current {@link EmoteFx.Anchors}, and submits sprites and beams
 * through the model's queue in two materials (solid and glow) from the
 * effect atlas, followed by textured props attached to body parts.
 */
@Environment(EnvType.CLIENT)
public final class EmoteFxRenderer
extends class_3887<class_10055, class_591> {
    private static final int LIGHT = 15728880;
    private static final String ATLAS = "textures/cosmetics/emote/fx.png";

    public EmoteFxRenderer(class_3883<class_10055, class_591> context) {
        super(context);
    }

    /**
     * Hooks the Fabric feature-renderer callback. Only renderers for entity type
     * class_1299.field_6097 that are class_3883 instances get an EmoteFxRenderer, and each such
     * renderer gets its own.
     */
    public static void register() {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, entityRenderer, helper, context) -> {
            class_3883 playerRenderer;
            if (entityType == class_1299.field_6097 && entityRenderer instanceof class_3883 && (playerRenderer = (class_3883)entityRenderer) instanceof class_3883) {
                EmoteFxRenderer renderer = new EmoteFxRenderer(playerRenderer);
                helper.register(renderer);
            }
        });
    }

    /**
     * Per-frame entry. It returns early when state.field_53333 is set. Outside the menu, it also
     * returns early when the state's entity id does not resolve to a class_1657 in the client
     * world (field_1687). So effects are drawn only for menu avatars and resolvable players.
     */
    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, class_10055 state, float limbAngle, float limbDistance) {
        class_310 client = class_310.method_1551();
        if (state.field_53333) {
            return;
        }
        // Menu avatars have no world entity, so uuid stays null and the preview emitter is used.
        boolean menu = MenuAvatar.is(state.field_53528);
        UUID uuid = null;
        if (!menu) {
            if (client.field_1687 == null || !(client.field_1687.method_8469(state.field_53528) instanceof class_1657 player)) {
                return;
            }
            uuid = player.method_5667();
        }
        EmoteFx.Emitter emitter = menu ? EmoteEffects.previewEmitter() : EmoteEffects.emitter(uuid);
        if (emitter == null) {
            return;
        }
        // A world player counts as a preview when EmoteEffects.emitter hands back the same object
        // as previewEmitter(). The anchors are then looked up in preview mode too.
        boolean preview = menu || emitter == EmoteEffects.previewEmitter();
        EmoteFx.Anchors anchors = EmoteEffects.anchors(uuid, preview);
        // Fixed GUI billboard axes are used for menu avatars, and for previews only while a screen
        // is open. Otherwise sprites face the camera. state.field_53446 is passed as the body yaw.
        Mesh mesh = EmoteFxRenderer.sprites(emitter, anchors, menu || preview && EmoteFxRenderer.guiOpen(), state.field_53446);
        class_2960 atlas = class_2960.method_60655("velo-client", "textures/cosmetics/emote/fx.png");
        // The copies are sized to the filled floats only, because emit walks the whole array in
        // steps of six.
        float[] solid = mesh.solid.copy();
        float[] glow = mesh.glow.copy();
        if (solid.length > 0) {
            // Solid cells use class_12249.method_76000 and glow cells use method_76014, both on
            // the same atlas. Each vertex gets a fixed light value and the normal (0, 1, 0).
            queue.method_73483(matrices, class_12249.method_76000(atlas), (entry, consumer) -> EmoteFxRenderer.emit(solid, entry.method_23761(), (x, y, z, color, u, v) -> consumer.method_23919(x, y, z, color, u, v, class_4608.field_21444, 15728880, 0.0f, 1.0f, 0.0f)));
        }
        if (glow.length > 0) {
            queue.method_73483(matrices, class_12249.method_76014(atlas), (entry, consumer) -> EmoteFxRenderer.emit(glow, entry.method_23761(), (x, y, z, color, u, v) -> consumer.method_23919(x, y, z, color, u, v, class_4608.field_21444, 15728880, 0.0f, 1.0f, 0.0f)));
        }
        List<EmoteFx.PropView> props = emitter.props(anchors);
        for (EmoteFx.PropView p : props) {
            EmoteProps.Mesh model = EmoteProps.get(p.id());
            // Props whose id has no EmoteProps mesh are skipped before method_22903 runs. This
            // keeps each method_22903 matched by the method_22909 at the end of the loop body.
            if (model == null) continue;
            matrices.method_22903();
            class_591 parts = (class_591)(Object)this.method_17165();
            // The chosen part's method_22703 is given the pose stack before the prop's own matrix
            // is applied. For "ground" or any other value, no part call is made.
            switch (p.at()) {
                case "rhand": {
                    parts.field_3401.method_22703(matrices);
                    break;
                }
                case "lhand": {
                    parts.field_27433.method_22703(matrices);
                    break;
                }
                case "head": {
                    parts.field_3398.method_22703(matrices);
                    break;
                }
                case "chest": {
                    parts.field_3391.method_22703(matrices);
                }
            }
            Matrix4f local = EmoteFxRenderer.propMatrix(p);
            class_2960 texture = class_2960.method_60655("velo-client", EmoteProps.texturePath(p.id()));
            // Unlike the sprites, props use the incoming light, white color (-1) and the
            // per-vertex normals of the mesh.
            queue.method_73483(matrices, class_12249.method_75994(texture), (entry, consumer) -> EmoteFxRenderer.emitProp(model, local, entry.method_23761(), entry.method_23762(), (x, y, z, u, v, nx, ny, nz) -> consumer.method_23919(x, y, z, -1, u, v, class_4608.field_21444, light, nx, ny, nz)));
            matrices.method_22909();
        }
    }

    // --- Props: textured meshes placed relative to the ground or to the
    // player part they are attached to ------------------------------------

    private static Matrix4f propMatrix(EmoteFx.PropView p) {
        // Builds the prop-local transform. It applies an anchor offset, a half-turn about X, the
        // position (non-ground only), then yaw, pitch, roll and scale. Because each call
        // multiplies on the right, a vertex is scaled first and gets the anchor offset last.
        Matrix4f m = new Matrix4f();
        switch (p.at()) {
            case "ground": {
                // Ground props use the same flip as Buffer.vertex: x and z are negated and y is
                // measured down from 1.501. For example, a prop at (1, 0.5, 2) is translated to
                // (-1, 1.001, -2).
                m.translate(-p.x(), 1.501f - p.y(), -p.z());
                break;
            }
            case "rhand": {
                m.translate(-0.0625f, 0.625f, 0.0f);
                break;
            }
            case "lhand": {
                m.translate(0.0625f, 0.625f, 0.0f);
                break;
            }
            case "head": {
                m.translate(0.0f, -0.5f, 0.0f);
            }
        }
        // The half-turn maps (x, y, z) to (x, -y, -z). So the non-ground position applied after it
        // is effectively mirrored: a positive p.y moves the prop toward negative y in the part's
        // frame.
        m.rotateX((float)Math.PI);
        if (!"ground".equals(p.at())) {
            m.translate(p.x(), p.y(), p.z());
        }
        m.rotateY((float)Math.toRadians(p.yaw()));
        m.rotateX((float)Math.toRadians(p.pitch()));
        m.rotateZ((float)Math.toRadians(p.roll()));
        // Scale is clamped to at least 1.0E-4, so a zero or negative scale neither collapses nor
        // mirrors the mesh.
        m.scale(Math.max(1.0E-4f, p.scale()));
        return m;
    }

    /**
     * Vertex rows are 8 floats: position, normal, u, v. Positions go through pose × local. Normals
     * go through the entry's normal matrix times local's normal matrix, and are then rescaled to
     * unit length.
     */
    private static void emitProp(EmoteProps.Mesh mesh, Matrix4f local, Matrix4f pose, Matrix3f normal, PropSink sink) {
        Matrix4f full = new Matrix4f(pose).mul(local);
        Matrix3f n3 = new Matrix3f(normal).mul(new Matrix3f(local).normal());
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        float[] v = mesh.vertices();
        int[] tris = mesh.triangles();
        int t = 0;
        while (t < tris.length) {
            // each triangle is sent as a quad with its last corner repeated
            for (int corner = 0; corner < 4; ++corner) {
                // Corners 0 to 3 read tris[t], tris[t+1], tris[t+2] and tris[t+2] again. Each
                // index is multiplied by 8 to reach its row, and the step of 3 means tris holds
                // whole triangles.
                int i = tris[t + Math.min(corner, 2)] * 8;
                full.transformPosition(v[i], v[i + 1], v[i + 2], p);
                n3.transform(v[i + 3], v[i + 4], v[i + 5], n);
                float len = n.length();
                // Normals of length 1.0E-6 or less are passed on unscaled instead of being divided
                // by a near-zero length.
                if (len > 1.0E-6f) {
                    n.div(len);
                }
                sink.accept(p.x, p.y, p.z, v[i + 6], v[i + 7], n.x, n.y, n.z);
            }
            t += 3;
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static interface PropSink {
        public void accept(float x, float y, float z, float u, float v, float nx, float ny, float nz);
    }

    // --- Submission shared by both materials: rows of x, y, z, u, v and
    // packed color are transformed by the current pose ---------------------

    private static void emit(float[] g, Matrix4f pose, Sink sink) {
        // Reads rows of six floats (x, y, z, u, v, color) and passes on the transformed position.
        // floatToRawIntBits returns the exact int stored by Buffer.vertex's intBitsToFloat,
        // including bit patterns that are NaN as floats.
        Vector3f p = new Vector3f();
        for (int i = 0; i < g.length; i += 6) {
            pose.transformPosition(g[i], g[i + 1], g[i + 2], p);
            sink.accept(p.x, p.y, p.z, Float.floatToRawIntBits(g[i + 5]), g[i + 3], g[i + 4]);
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static interface Sink {
        public void accept(float x, float y, float z, int color, float u, float v);
    }

    // --- Builder: sprites filed by cell into billboard quads, beams as two
    // crossed ribbons per beam ---

    private static Mesh sprites(EmoteFx.Emitter emitter, EmoteFx.Anchors anchors, boolean gui, float bodyYaw) {
        // The emitter is ticked and updated even when particles are off, so its time keeps
        // advancing. Only the draw into the mesh is skipped, and an empty Mesh is returned.
        float dt = emitter.tick(System.nanoTime());
        emitter.update(dt, anchors);
        float[][] axes = EmoteFxRenderer.billboard(gui, bodyYaw);
        Mesh mesh = new Mesh(axes[0], axes[1]);
        if (!EmoteEffects.particlesOn()) {
            return mesh;
        }
        emitter.draw(mesh, anchors);
        return mesh;
    }

    /**
     * Right/up billboard axes in body space. In a GUI the axes are fixed;
     * otherwise they are built in world space from the camera rotation and
     * projected into the body frame.
     */
    private static float[][] billboard(boolean gui, float bodyYaw) {
        if (gui) {
            return new float[][]{{-1.0f, 0.0f, 0.0f}, {0.0f, 1.0f, 0.0f}};
        }
        float[] rot = PvpCompat.cameraRotation();
        double cy = Math.toRadians(rot[0]);
        double cp = Math.toRadians(rot[1]);
        // Camera right and forward are built from yaw cy and pitch cp, and up is right × fwd. For
        // example, yaw 0 and pitch 0 give right (-1, 0, 0) and fwd (0, 0, 1), so up = (0·1 − 0·0,
        // 0·0 − (−1)·1, (−1)·0 − 0·0) = (0, 1, 0).
        double[] right = new double[]{-Math.cos(cy), 0.0, -Math.sin(cy)};
        double[] fwd = new double[]{-Math.sin(cy) * Math.cos(cp), -Math.sin(cp), Math.cos(cy) * Math.cos(cp)};
        double[] up = new double[]{right[1] * fwd[2] - right[2] * fwd[1], right[2] * fwd[0] - right[0] * fwd[2], right[0] * fwd[1] - right[1] * fwd[0]};
        // The body frame uses the same formulas with body yaw and no pitch. When camera yaw equals
        // body yaw, toBody maps the camera right to (1, 0, 0), since cos² + sin² = 1 and the
        // forward dot product cancels.
        double by = Math.toRadians(bodyYaw);
        double[] bRight = new double[]{-Math.cos(by), 0.0, -Math.sin(by)};
        double[] bFwd = new double[]{-Math.sin(by), 0.0, Math.cos(by)};
        return new float[][]{EmoteFxRenderer.toBody(right, bRight, bFwd), EmoteFxRenderer.toBody(up, bRight, bFwd)};
    }

    /**
     * Returns v as (right, up, forward) components. r and f have zero y, so only x and z take part
     * in the dot products.
     */
    private static float[] toBody(double[] v, double[] r, double[] f) {
        return new float[]{(float)(v[0] * r[0] + v[2] * r[2]), (float)v[1], (float)(v[0] * f[0] + v[2] * f[2])};
    }

    /**
     * Collects emitter output as EmoteFx.Out. It keeps the billboard right (rx..rz) and up
     * (ux..uz) axes and sends each quad to the solid or glow buffer by its cell.
     */
    @Environment(value=EnvType.CLIENT)
    private static final class Mesh
    implements EmoteFx.Out {
        final Buffer glow = new Buffer();
        final Buffer solid = new Buffer();
        final float rx;
        final float ry;
        final float rz;
        final float ux;
        final float uy;
        final float uz;

        Mesh(float[] right, float[] up) {
            this.rx = right[0];
            this.ry = right[1];
            this.rz = right[2];
            this.ux = up[0];
            this.uy = up[1];
            this.uz = up[2];
        }

        /**
         * Clamps alpha to [0, 1], scales it to 0..255 and packs it above the low 24 bits of rgb.
         * For example, alpha 0.5 rounds 127.5 to 128 (0x80), so rgb 0x123456 becomes 0x80123456.
         */
        private static int color(int rgb, float alpha) {
            int a = Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f);
            return (a & 0xFF) << 24 | rgb & 0xFFFFFF;
        }

        private Buffer buffer(int cell) {
            // The material depends only on the cell, so a given cell always lands in the same
            // buffer.
            return EmoteFx.solid(cell) ? this.solid : this.glow;
        }

        @Override
        public void sprite(float x, float y, float z, float size, int rgb, float alpha, int cell, float angle, float offset) {
            // Nearly invisible or tiny sprites (alpha ≤ 0.01 or size ≤ 0.001) are dropped before
            // any geometry is built.
            if (alpha <= 0.01f || size <= 0.001f) {
                return;
            }
            float cx = x + this.rx * offset;
            float cy = y + this.ry * offset;
            float cz = z + this.rz * offset;
            // a and b are the right and up axes, rotated by angle and scaled by size as
            // half-extents. At angle 0, a = right·size and b = up·size, and the corners are centre
            // − a + b, − a − b, + a − b, + a + b.
            float c = (float)Math.cos(angle) * size;
            float s = (float)Math.sin(angle) * size;
            float ax = this.rx * c + this.ux * s;
            float ay = this.ry * c + this.uy * s;
            float az = this.rz * c + this.uz * s;
            float bx = -this.rx * s + this.ux * c;
            float by = -this.ry * s + this.uy * c;
            float bz = -this.rz * s + this.uz * c;
            this.buffer(cell).quad(new float[]{cx - ax + bx, cy - ay + by, cz - az + bz, cx - ax - bx, cy - ay - by, cz - az - bz, cx + ax - bx, cy + ay - by, cz + az - bz, cx + ax + bx, cy + ay + by, cz + az + bz}, cell, Mesh.color(rgb, alpha));
        }

        @Override
        public void flat(float x, float y, float z, float size, int rgb, float alpha, int cell, float angle) {
            if (alpha <= 0.01f || size <= 0.001f) {
                return;
            }
            // Flat quads lie in the horizontal plane at height y and ignore the billboard axes. At
            // angle 0 (c = size, s = 0), the corners are (x−size, z−size), (x−size, z+size),
            // (x+size, z+size), (x+size, z−size).
            float c = (float)Math.cos(angle) * size;
            float s = (float)Math.sin(angle) * size;
            this.buffer(cell).quad(new float[]{x - c + s, y, z - s - c, x - c - s, y, z - s + c, x + c - s, y, z + s + c, x + c + s, y, z + s - c}, cell, Mesh.color(rgb, alpha));
        }

        @Override
        public void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width, int rgb, float alpha) {
            if (alpha <= 0.01f) {
                return;
            }
            Vector3f d = new Vector3f(x2 - x1, y2 - y1, z2 - z1);
            // A beam of near-zero length has no direction to build cross axes from, so it is
            // skipped.
            if (d.lengthSquared() < 1.0E-8f) {
                return;
            }
            // n1 is d × Z, falling back to X when d is parallel to Z. n2 = d × n1 is perpendicular
            // to both, so the two ribbons cross at right angles along the beam, each half the
            // width wide.
            Vector3f n1 = new Vector3f(d).cross(0.0f, 0.0f, 1.0f);
            if (n1.lengthSquared() < 1.0E-6f) {
                n1.set(1.0f, 0.0f, 0.0f);
            }
            n1.normalize(width / 2.0f);
            Vector3f n2 = new Vector3f(d).cross(n1).normalize(width / 2.0f);
            int color = Mesh.color(rgb, alpha);
            Vector3f[] stack = new Vector3f[]{n1, n2};
            int fi = 0;
            while (fi < stack.length) {
                Vector3f n = stack[fi];
                // Beams always go to the glow buffer with atlas cell 2, whatever material the
                // other cells use.
                this.glow.quad(new float[]{x1 - n.x, y1 - n.y, z1 - n.z, x2 - n.x, y2 - n.y, z2 - n.z, x2 + n.x, y2 + n.y, z2 + n.z, x1 + n.x, y1 + n.y, z1 + n.z}, 2, color);
                ++fi;
            }
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static final class Buffer {
        /**
         * Six floats make one vertex, and size counts floats, not vertices. The initial 6144
         * floats hold 1024 vertices.
         */
        float[] data = new float[6144];
        int size;

        private void vertex(float x, float y, float z, float u, float v, int color) {
            if (this.size + 6 > this.data.length) {
                // Capacity doubles whenever the next six-float row would not fit.
                this.data = Arrays.copyOf(this.data, this.data.length * 2);
            }
            // flip x and z and measure y downward from 1.501 into model space
            this.data[this.size++] = -x;
            this.data[this.size++] = 1.501f - y;
            this.data[this.size++] = -z;
            this.data[this.size++] = u;
            this.data[this.size++] = v;
            // The packed ARGB int is stored as float bits, so color travels in the same array as
            // the positions.
            this.data[this.size++] = Float.intBitsToFloat(color);
        }

        /**
         * Each quad writes eight vertices (48 floats): the four corners in order, then the same
         * corners reversed.
         */
        void quad(float[] c, int cell, int color) {
            // The atlas is an 8 × 4 grid read row by row. For example, cell 10 gives u 0.25..0.375
            // and v 0.25..0.5.
            float u0 = (float)(cell % 8) / 8.0f;
            float v0 = (float)(cell / 8) / 4.0f;
            float u1 = u0 + 0.125f;
            float v1 = v0 + 0.25f;
            // both windings, so the quad shows from either side
            this.vertex(c[0], c[1], c[2], u0, v0, color);
            this.vertex(c[3], c[4], c[5], u0, v1, color);
            this.vertex(c[6], c[7], c[8], u1, v1, color);
            this.vertex(c[9], c[10], c[11], u1, v0, color);
            this.vertex(c[9], c[10], c[11], u1, v0, color);
            this.vertex(c[6], c[7], c[8], u1, v1, color);
            this.vertex(c[3], c[4], c[5], u0, v1, color);
            this.vertex(c[0], c[1], c[2], u0, v0, color);
        }

        float[] copy() {
            return Arrays.copyOf(this.data, this.size);
        }
    }

    // --- Context probes: whether any screen is open ------

    private static boolean guiOpen() {
        // Any open screen counts here. While one is open, preview sprites switch to the fixed GUI
        // axes.
        return ClientCompat.currentScreen() != null;
    }
}
