/*
 * Draws a cape behind player bodies. It registers itself as a feature for entity type
 * class_1299.field_6097, then on each call picks a cape definition: the local player's own from
 * CapeManager, or another user's through VeloUserRegistry and RemoteCapeCache. Once the
 * definition's texture is loaded, renderCloak submits either one rigid class_9950 model or a
 * simulated cloth mesh. The cloth path keeps a static map of ClothCape instances keyed by id,
 * which every renderer instance shares. simulate steps the matching cloth, and emit turns its node
 * snapshot into front, back, side and hem quads.
 */
package net.bravovan.velo.client.cosmetics.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_9950;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapePhysicsPreset;
import net.bravovan.velo.client.cosmetics.GazeCapes;
import net.bravovan.velo.client.cosmetics.RemoteCapeCache;
import net.bravovan.velo.client.cosmetics.SnowGlobeCapes;
import net.bravovan.velo.client.cosmetics.WaveyCapesCompat;
import net.bravovan.velo.client.cosmetics.physics.ClothCape;
import net.bravovan.velo.client.emotes.Emotes;
import net.bravovan.velo.client.gui.widget.MenuAvatar;
import net.bravovan.velo.client.modules.cosmetics.CapeCosmeticsModule;
import net.bravovan.velo.client.modules.performance.CosmeticsQualityModule;
import net.bravovan.velo.client.network.VeloUserRegistry;
import net.bravovan.velo.client.pvp.PvpCompat;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders Velo's capes on players, either as the classic rigid cape model or
 * as a simulated cloth mesh.
 */
@Environment(EnvType.CLIENT)
public final class CapeFeatureRenderer extends class_3887<class_10055, class_591> {

    /**
     * Full gap between the cloth's front and back faces; emit pushes each node half of it,
     * 0.00625, along its normal to either side.
     */
    private static final float THICKNESS = 0.0125f;
    /**
     * Used in simulate to turn the body part pivot, given in sixteenths, into an offset from the
     * entity position; x and y are also negated there.
     */
    private static final float MODEL_SCALE = 0.9375f;
    private static final float MODEL_DROP = 1.501f;

    /**
     * Rigid cape model built from the baked layer class_5602.field_52980, used whenever cloth
     * physics is off.
     */
    private final class_9950 classic;

    public CapeFeatureRenderer(class_3883<class_10055, class_591> context, class_5617.class_5618 models) {
        super(context);
        this.classic = new class_9950(models.method_32167(class_5602.field_52980));
    }

    /**
     * The two trailing angles are ignored; the cloth path reads the body heading from
     * state.field_53446 instead.
     */
    @Override
    public void method_4199(class_4587 matrices, class_11659 cameraRenderState, int light, class_10055 state,
            float yRade, float yRot) {
        draw(matrices, cameraRenderState, light, state);
    }

    /**
     * Loads the cape library before hooking registration. Only renderers for entity type
     * class_1299.field_6097 that are class_3883 instances get a CapeFeatureRenderer.
     */
    public static void register() {
        CapeManager.loadLibrary();

        if (WaveyCapesCompat.isLoaded()) {
        }

        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, entityRenderer, helper, context) -> {
            if (entityType == class_1299.field_6097 && entityRenderer instanceof class_3883) {
                helper.register(new CapeFeatureRenderer((class_3883<class_10055, class_591>) entityRenderer, context));
            }
        });
    }

    /**
     * The local body takes its cape and physics preset from CapeManager and returns even when no
     * cape is set, so it never reaches the remote lookup. Every other body goes to renderRemote.
     */
    private void draw(class_4587 matrices, class_11659 queue, int light, class_10055 state) {
        if (CapeCosmeticsModule.waveyActive()) {
            return; // Wavey renders the cape instead.
        }

        class_310 mc = class_310.method_1551();
        class_1657 local = mc.field_1724;

        // If local is null, every body is treated as remote, and renderRemote returns early when
        // mc.field_1687 is null.
        if (local != null && state.field_53528 == local.method_5628()) {
            CapeManager.renderCape().ifPresent(definition -> {
                if (local.method_6118(class_1304.field_6174).method_7909() == class_1802.field_8833) {
                    return; // No cape while wearing an elytra.
                }
                renderCloak(matrices, queue, light, state, definition, definition.physicsPreset());
            });
            return;
        }

        renderRemote(matrices, queue, light, state, mc);
    }

    /**
     * Draws nothing for ids that don't resolve to a class_1657 in mc.field_1687, for users with no
     * cape id, or while RemoteCapeCache has no definition for that id.
     */
    private void renderRemote(class_4587 matrices, class_11659 queue, int light, class_10055 state, class_310 mc) {
        if (mc.field_1687 == null) return;
        class_1297 entity = mc.field_1687.method_8469(state.field_53528);
        if (!(entity instanceof class_1657 other)) return;

        // Other Velo users' capes, skipped while they wear an elytra.
        String id = VeloUserRegistry.capeIdFor(other.method_5667(), other.method_7334().name());
        if (id == null || other.method_6118(class_1304.field_6174).method_7909() == class_1802.field_8833) return;

        RemoteCapeCache.resolve(id).ifPresent(definition -> {
            try {
                // Remote capes render with the default motion.
                renderCloak(matrices, queue, light, state, definition, CapePhysicsPreset.defaults());
            } catch (RuntimeException fault) {
                // A cape that failed to render is dropped from the cache.
                RemoteCapeCache.forget(id);
            }
        });
    }

    /**
     * Cheap check first: with no emote active at all, nothing is looked up. The menu avatar
     * follows the preview flag. Any other id must resolve in the current world to a class_1657
     * whose method_5667 value is posing.
     */
    private static boolean emoting(int id) {
        if (!Emotes.any()) return false;
        if (MenuAvatar.is(id)) return Emotes.previewing();
        class_638 level = class_310.method_1551().field_1687;
        return level != null && level.method_8469(id) instanceof class_1657 player
                && Emotes.posing(player.method_5667());
    }

    /**
     * Length of the matrix's first column (m00, m01, m02), which is the x scale when there is no
     * shear; a pose scaled uniformly by 16 gives 16.
     */
    private static float scaleOf(Matrix4f m) {
        return (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
    }

    /**
     * One to three cloths per key. GUI bodies use the bitwise complement of the id as their key,
     * so they never share a list with the same body drawn in the world.
     */
    private static final Map<Integer, List<ClothCape>> CLOTHS = new HashMap<>();
    /**
     * Five seconds: a sweep drops cloths idle longer than this, and sweeps run at most once per
     * interval.
     */
    private static final long FORGET_NANOS = 5_000_000_000L;
    /**
     * Compared only as a difference with System.nanoTime, never as an absolute time.
     */
    private static long lastSweep;
    // 24 / 48 blocks.
    private static final double FAR_SQ = 24.0 * 24.0;
    /**
     * Beyond FAR_SQ the cloth is stepped with the far flag; beyond FROZEN_SQ a ready cloth is not
     * stepped and its last snapshot is reused.
     */
    private static final double FROZEN_SQ = 48.0 * 48.0;

    /**
     * Picks the cloth for this body, matched by body heading since one entity
     * id may be drawn by more than one model. Cloths unused for a while are
     * swept, and at most three are kept per id.
     */
    private static ClothCape cloth(int id, float bodyYaw) {
        long now = System.nanoTime();
        // Drop idle cloths first, then the ids left with empty lists, so the map does not keep an
        // entry for every id ever drawn.
        if (now - lastSweep > FORGET_NANOS) {
            lastSweep = now;
            CLOTHS.values().forEach(list -> list.removeIf(c -> now - c.lastUsedNanos > FORGET_NANOS));
            CLOTHS.values().removeIf(List::isEmpty);
        }
        List<ClothCape> list = CLOTHS.computeIfAbsent(id, ignored -> new ArrayList<>(2));
        ClothCape best = null;
        // A cloth matches only if its last heading is less than 40 degrees from this one, and the
        // closest match wins.
        float bestTurn = 40.0f;
        for (ClothCape c : list) {
            // Shortest angle between the headings, 0 to 180, correct across the wrap. For bodyYaw
            // 350 and lastYaw 10: (340 % 360 + 540) % 360 - 180 = 160 - 180 = -20, so the turn is
            // 20. For -170 and 170: (-340 + 540) % 360 - 180 = 20.
            float turn = Math.abs(((bodyYaw - c.lastYaw) % 360.0f + 540.0f) % 360.0f - 180.0f);
            if (turn < bestTurn) {
                best = c;
                bestTurn = turn;
            }
        }
        // No cloth is close enough, so a new one is made, after evicting one if three already
        // exist.
        if (best == null) {
            if (list.size() >= 3) {
                // Drop the least recently used cloth.
                list.sort((a, b) -> Long.compare(a.lastUsedNanos, b.lastUsedNanos));
                list.remove(0);
            }
            // The constructor receives id * 31 plus the current list size; id 5 gives 155 for the
            // first cloth and 156 for the second.
            best = new ClothCape(id * 31 + list.size());
            list.add(best);
        }
        return best;
    }

    /**
     * Draws the cape with the current texture, as the classic model or as
     * simulated cloth.
     */
    private void renderCloak(class_4587 matrices, class_11659 queue, int light, class_10055 state,
            CapeDefinition definition, CapePhysicsPreset preset) {
        class_2960 rawTexture = CapeManager.textureIfReady(definition);
        if (rawTexture == null) {
            return; // Texture not loaded yet.
        }
        // GazeCapes sees the raw texture first, and SnowGlobeCapes then receives GazeCapes'
        // result; each may swap the texture for this id.
        class_2960 texture = SnowGlobeCapes.texture(definition, state.field_53528,
                            GazeCapes.texture(definition, state.field_53528, rawTexture));
        // True when state.field_53418 is not empty by method_7960. Both paths apply the same
        // offset for it.
        boolean adorned = !state.field_53418.method_7960();

        // Cloth is drawn when the module asks for cloth physics or when classic is null; otherwise
        // the rigid model is drawn.
        if (CapeCosmeticsModule.clothPhysics() || classic == null) {
            cloakCloth(matrices, queue, light, state, adorned, preset, texture);
        } else {
            cloakClassic(matrices, queue, light, state, adorned, texture);
        }

    }

    // Classic cape: one model submit, shifted back when chest armour is worn.
    private void cloakClassic(class_4587 matrices, class_11659 queue, int light, class_10055 state,
            boolean adorned, class_2960 texture) {
        // Push and pop keep the armour offset local to this cape, so later features draw from the
        // unshifted stack.
        matrices.method_22903();
        if (adorned) {
            matrices.method_46416(0.0f, -0.053125f, 0.06875f);
        }
        queue.method_73489(classic, state, matrices, class_12249.method_75994(texture),
                light, class_4608.field_21444, state.field_61821, null);
        matrices.method_22909();
    }

    /**
     * The cloth is simulated in world terms before anything is drawn. The matrix stack then takes
     * the body part's transform (method_22703) plus the armour offset, and the submitted callback
     * emits the mesh with that pose.
     */
    private void cloakCloth(class_4587 matrices, class_11659 queue, int light, class_10055 state, boolean adorned, CapePhysicsPreset preset, class_2960 texture) {
        class_591 model = method_17165();
        class_630 body = model.field_3391;
        // A large pose scale means the player is drawn in a GUI.
        boolean gui = scaleOf(matrices.method_23760().method_23761()) > 3.0f;
        // Larger of the two leg parts' field_3654, the same field read as pitch from the body
        // part; it is passed on to the cloth step.
        float legBack = Math.max(model.field_3397.field_3654, model.field_3392.field_3654);
        // GUI bodies pass 0 as the squared distance, so they are never far or frozen.
        float[] geometry = simulate(state.field_53528, gui, state.field_53446, state.field_53325,
                state.field_53326, state.field_53327, body.field_3654, body.field_3657, body.field_3656,
                body.field_3655, legBack, preset, gui ? 0.0 : state.field_53332);
        matrices.method_22903();
        body.method_22703(matrices);
        if (adorned) {
            matrices.method_46416(0.0f, -0.053125f, 0.06875f);
        }
        // In-world capes use the quality tier's mesh density; GUI capes use the full mesh.
        int[] tier = gui ? new int[]{1, 1}
                : CosmeticsQualityModule.capeGrid(state.field_53528 == PvpCompat.localPlayerId());
        queue.method_73483(matrices, class_12249.method_75994(texture), (pose, consumer) -> {
            emit(geometry, pose.method_23761(), pose.method_23762(), tier[0], tier[1], (x, y, z, u, v, nx, ny, nz) ->
                    consumer.method_23919(x, y, z, -1, u, v, class_4608.field_21444, light, nx, ny, nz));
        });
        matrices.method_22909();
    }

    /**
     * Steps the body's cloth and returns its node snapshot. GUI copies are
     * keyed apart from the in-world body; emoting bodies hold still, and far
     * away bodies freeze once their cloth is ready.
     */
    private static float[] simulate(int id, boolean gui, float bodyYaw, double x, double y, double z, float pitch,
            float pivotX, float pivotY, float pivotZ, float legBack, CapePhysicsPreset preset, double distanceSq) {
        // model turns by 180 minus bodyYaw about y and negates x and y while scaling by
        // MODEL_SCALE. With pivot (0, 0, 0), the pre-transform point (0, -1.501, 0) becomes (0,
        // 1.4071875, 0), and the y turn leaves that unchanged. origin is the cloth anchor relative
        // to (x, y, z).
        Matrix3f model = new Matrix3f().rotateY((float) Math.toRadians(180.0f - bodyYaw))
                .scale(-MODEL_SCALE, -MODEL_SCALE, MODEL_SCALE);
        Vector3f origin = model.transform(new Vector3f(pivotX / 16.0f, pivotY / 16.0f - MODEL_DROP, pivotZ / 16.0f));
        // Adds the body part's pitch about x on top of model, so the cloth frame leans with the
        // body.
        Matrix3f worldFromBody = new Matrix3f(model).rotateX(pitch);
        ClothCape cloth = cloth(gui ? ~id : id, bodyYaw);
        // The emote check uses the real id, not the complemented key, so a GUI copy of an emoting
        // body holds still as well.
        if (emoting(id)) {
            cloth.hold();
            return cloth.snapshot();
        }
        // A distant cloth keeps stepping until ready() holds, so a newly made one is not frozen
        // before it has a usable snapshot.
        if (distanceSq > FROZEN_SQ && cloth.ready()) {
            return cloth.snapshot();
        }
        boolean far = distanceSq > FAR_SQ;
        // The frame is set before stepping, so the step uses this call's anchor and orientation.
        cloth.frame(worldFromBody, x + origin.x, y + origin.y, z + origin.z);
        // GUI bodies, and any rate of 0 or below, pass 0 to simulate; otherwise the reciprocal is
        // passed, so rate 60 gives about 0.0167.
        float rate = gui ? 0.0f : CosmeticsQualityModule.clothRate(id == PvpCompat.localPlayerId());
        cloth.maxIterations = gui ? 4 : CosmeticsQualityModule.clothIterations();
        cloth.simulate(preset, legBack, false, far, rate <= 0.0f ? 0.0f : 1.0f / rate);
        // lastYaw changes only after a real step. Emoting or frozen returns leave it as it was,
        // and cloth() matches against it next time.
        cloth.lastYaw = bodyYaw;
        return cloth.snapshot();
    }

    private static void emit(float[] grid, Matrix4f pose, Matrix3f normals, VertexSink sink) {
        emit(grid, pose, normals, 1, 1, sink);
    }

    /**
     * Emits the cloth as quads: a 9x15 node grid of position and normal (six
     * floats per node), offset by half the thickness to either side for the
     * front and back faces, then the side edges and the bottom hem. Nodes are
     * stepped by sc columns and sr rows.
     */
    private static void emit(float[] g, Matrix4f position, Matrix3f normal, int sc, int sr, VertexSink sink) {
        // g must hold at least 9 * 15 * 6 = 810 floats: position then normal for each node, row by
        // row.
        int cols = 9;
        int rows = 15;
        float half = THICKNESS / 2.0f;
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        // out holds each node moved half THICKNESS along its normal, in holds it moved the other
        // way, three floats per node.
        float[] out = new float[cols * rows * 3];
        float[] in = new float[cols * rows * 3];
        for (int i = 0; i < cols * rows; i++) {
            for (int k = 0; k < 3; k++) {
                out[i * 3 + k] = g[i * 6 + k] + g[i * 6 + 3 + k] * half;
                in[i * 3 + k] = g[i * 6 + k] - g[i * 6 + 3 + k] * half;
            }
        }
        // Positions come from out or in, but the normal always comes from g, flipped by sign. A
        // normal of near-zero length is left unnormalised. u and v are given in a 64 by 32 pixel
        // space and divided down to 0..1.
        Emitter e = (pos, index, sign, u, v) -> {
            position.transformPosition(pos[index * 3], pos[index * 3 + 1], pos[index * 3 + 2], p);
            normal.transform(g[index * 6 + 3] * sign, g[index * 6 + 4] * sign, g[index * 6 + 5] * sign, n);
            float len = n.length();
            if (len > 1e-06f) {
                n.div(len);
            }
            sink.accept(p.x, p.y, p.z, u / 64.0f, v / 32.0f, n.x, n.y, n.z);
        };
        // a, b, d and cc are the cell's top-left, top-right, bottom-left and bottom-right nodes,
        // sc columns and sr rows apart. v runs from 1 to 17 pixels down the rows, so row 7 of 14
        // gives 1 + 16 * 7 / 14 = 9.
        for (int r = 0; r + sr < rows; r += sr) {
            float v0 = 1.0f + 16.0f * r / (rows - 1);
            float v1 = 1.0f + 16.0f * (r + sr) / (rows - 1);
            for (int c = 0; c + sc < cols; c += sc) {
                float s0 = c / (cols - 1.0f);
                float s1 = (c + sc) / (cols - 1.0f);
                int a = r * cols + c;
                int b = a + sc;
                int d = a + sr * cols;
                int cc = d + sc;
                // The front uses out with u from 11 down to 1 across the columns. The back uses in
                // with u from 12 up to 22, visits the corners in reverse order (a, d, cc, b) and
                // flips the normal. With s = 0.5, u is 6 on the front and 17 on the back.
                e.vertex(out, a, 1.0f, 11.0f - 10.0f * s0, v0);
                e.vertex(out, b, 1.0f, 11.0f - 10.0f * s1, v0);
                e.vertex(out, cc, 1.0f, 11.0f - 10.0f * s1, v1);
                e.vertex(out, d, 1.0f, 11.0f - 10.0f * s0, v1);
                e.vertex(in, a, -1.0f, 12.0f + 10.0f * s0, v0);
                e.vertex(in, d, -1.0f, 12.0f + 10.0f * s0, v1);
                e.vertex(in, cc, -1.0f, 12.0f + 10.0f * s1, v1);
                e.vertex(in, b, -1.0f, 12.0f + 10.0f * s1, v0);
            }
        }
        // Side strips join in and out at the first column (u 11.5) and the last column (u 0.5).
        // They step only by sr, and their lighting uses each node's front normal.
        for (int r = 0; r + sr < rows; r += sr) {
            float v0 = 1.0f + 16.0f * r / (rows - 1);
            float v1 = 1.0f + 16.0f * (r + sr) / (rows - 1);
            int l0 = r * cols;
            int l1 = l0 + sr * cols;
            int r0 = l0 + cols - 1;
            int r1 = r0 + sr * cols;
            e.vertex(in, l0, 1.0f, 11.5f, v0);
            e.vertex(out, l0, 1.0f, 11.5f, v0);
            e.vertex(out, l1, 1.0f, 11.5f, v1);
            e.vertex(in, l1, 1.0f, 11.5f, v1);
            e.vertex(out, r0, 1.0f, 0.5f, v0);
            e.vertex(in, r0, 1.0f, 0.5f, v0);
            e.vertex(in, r1, 1.0f, 0.5f, v1);
            e.vertex(out, r1, 1.0f, 0.5f, v1);
        }
        // First node of the bottom row, 14 * 9 = 126; the hem joins out and in along that row at v
        // 0.5.
        int last = (rows - 1) * cols;
        for (int c = 0; c + sc < cols; c += sc) {
            float u0 = 11.0f + 10.0f * c / (cols - 1);
            float u1 = 11.0f + 10.0f * (c + sc) / (cols - 1);
            e.vertex(out, last + c, 1.0f, u0, 0.5f);
            e.vertex(in, last + c, 1.0f, u0, 0.5f);
            e.vertex(in, last + c + sc, 1.0f, u1, 0.5f);
            e.vertex(out, last + c + sc, 1.0f, u1, 0.5f);
        }
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Emitter {
        /**
         * side is the sign applied to the node's stored normal: 1 for the front, -1 for the back.
         */
        void vertex(float[] grid, int index, float side, float u, float v);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface VertexSink {
        /**
         * Receives the posed position, u and v in 0..1, and the transformed normal.
         */
        void accept(float x, float y, float z, float u, float v, float nx, float ny, float nz);
    }

}
