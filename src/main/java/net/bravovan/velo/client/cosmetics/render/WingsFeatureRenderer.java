/*
 * Draws cosmetic wings as an extra layer on player rendering, including menu avatars and previews.
 * The render method resolves the worn wings (preview tag first, then local settings or the network
 * registry), builds a motion and a pose, and gets deformed vertex arrays from the per-wearer pose
 * cache. Those arrays hold six floats per vertex, position then normal, and feed the emitters
 * below: the textured mesh or the living-wings layers, then shine, glow and particles, all
 * submitted inside one pushed pose entry. Glow colors are cached per geometry array in weak maps,
 * so they live only as long as that posed geometry.
 */
package net.bravovan.velo.client.cosmetics.render;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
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
import net.minecraft.class_591;
import net.bravovan.velo.client.cosmetics.wings.LivingWings;
import net.bravovan.velo.client.cosmetics.wings.WingAnimator;
import net.bravovan.velo.client.cosmetics.wings.WingModel;
import net.bravovan.velo.client.cosmetics.wings.WingRigs;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.cosmetics.wings.WingsPreview;
import net.bravovan.velo.client.gui.widget.MenuAvatar;
import net.bravovan.velo.client.modules.cosmetics.WingsCosmeticsModule;
import net.bravovan.velo.client.modules.performance.CosmeticsQualityModule;
import net.bravovan.velo.client.network.VeloUserRegistry;
import net.bravovan.velo.client.pvp.PvpCompat;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A player feature layer that renders equipped wings, including menu previews tagged per state via
 * {@link WingsPreview}.
 *
 * <p>The wing geometry (and the shine, glow and particle layers) is submitted as custom geometry in
 * the player body's pose space.
 *
 * <p>The wing is drawn with its <em>actual</em> geometry: {@link WingAnimator#deform} bends every
 * vertex of the loaded {@link WingModel}, so each model animates rather than being posed as one
 * rigid card.
 */
@Environment(EnvType.CLIENT)
public final class WingsFeatureRenderer extends class_3887<class_10055, class_591> {

    /**
     * Pose-cache entry: reuse depends on the model's identity and the age in nanos, and geometry
     * holds one deformed float array per entry of model.halves, six floats per vertex.
     */
    @Environment(EnvType.CLIENT)
    private record Posed(
            /** The wing whose pose this is — re-posed whenever the model is swapped. */
            WingModel model,
            /** {@link System#nanoTime} when posed. */
            long nanos,
            /** Posed geometry per wing half. */
            float[][] geometry) {
    }

    /**
     * Receives one colored, textured vertex for the full-bright layers; callers forward it with a
     * fixed overlay, light 0xF000F0 and an up normal.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface ShineSink {
        void accept(float x, float y, float z, int color, float u, float v);
    }

    /**
     * Receives one lit mesh vertex: transformed position, load-time UV and unit normal; the caller
     * adds the tint color, overlay and light.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface VertexSink {
        void accept(float x, float y, float z, float u, float v, float nx, float ny, float nz);
    }

    /** Posed wings by wearer — re-posed only once stale or when the model is swapped. */
    private final Map<Integer, Posed> posedCache = new HashMap<>();

    /** Glow vertex colors per posed geometry, one array per wing half. */
    private static final Map<float[][], int[][]> GLOW_COLORS = new WeakHashMap<>();

    /** Deform workspace reused by every wearer. */
    private float[][] scratch;

    /** The shine sprite, also used for the glow layer. */
    private static final String SHINE_TEXTURE = "textures/cosmetics/shine.png";

    /**
     * Particle sheet read as an 8 by 8 grid of cells, indexed through WingRigs.cell.
     */
    private static final String PARTICLE_TEXTURE = "textures/cosmetics/aura/atlas.png";

    /**
     * Returns deformed geometry for wearer id, reusing the cached arrays while the same model
     * instance was posed less than the reuse window ago; the window comes from
     * CosmeticsQualityModule and can differ for the local player. On a miss the model is deformed
     * into the shared scratch workspace and copied. The returned outer array is also the
     * GLOW_COLORS key, so every re-pose gets fresh glow colors.
     */
    private float[][] posed(int id, WingModel model, WingAnimator.Pose pose, WingsManager.Worn worn, float offset) {
        long now = System.nanoTime();
        Posed cached = posedCache.get(id);
        long reuse = CosmeticsQualityModule.poseNanos(id == PvpCompat.localPlayerId());
        // The model is compared by reference, so a different loaded model re-poses even inside the
        // window. Example: with a 50 ms window, a pose taken 30 ms ago is reused and one 60 ms old
        // is rebuilt.
        if (cached != null && cached.model() == model && now - cached.nanos() < reuse) {
            return cached.geometry();
        }
        // The returned workspace is kept in scratch so the next wearer's deform can reuse it,
        // which is why the result must be copied before caching.
        scratch = WingAnimator.deform(model, pose, worn.settings(), offset, scratch);
        float[][] geometry = copy(scratch);
        // Once the cache holds more than 256 wearers it is emptied wholesale before the insert, so
        // it never exceeds 257 entries and every wearer re-poses on its next draw.
        if (posedCache.size() > 256) {
            posedCache.clear();
        }
        posedCache.put(id, new Posed(model, now, geometry));
        return geometry;
    }

    /**
     * The parent renderer supplies the model whose part the wings attach to, read through
     * method_17165.
     */
    public WingsFeatureRenderer(class_3883<class_10055, class_591> parent) {
        super(parent);
    }

    /** Register this layer on every player renderer once the wing models are loaded. */
    public static void register() {
        // Wing data is loaded before the callback is registered, so it is ready before any layer
        // is attached.
        WingsManager.load();
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (entityType, entityRenderer, helper, context) -> {
                    // Only renderers for entity type field_6097 that are class_3883 instances get
                    // the layer; the cast below relies on that instanceof check, with its generic
                    // arguments unchecked.
                    if (entityType == class_1299.field_6097 && entityRenderer instanceof class_3883) {
                        @SuppressWarnings("unchecked")
                        class_3883<class_10055, class_591> parent =
                                (class_3883<class_10055, class_591>) entityRenderer;
                        helper.register(new WingsFeatureRenderer(parent));
                    }
                });
    }

    /**
     * Per-frame draw for one render state. It returns without drawing when state.field_53333 is
     * set, when no class_1657 matches outside the menu, when the module hides wings for this
     * viewer, when no wings id resolves, when the chest slot holds item field_8833 outside
     * previews, when the type, model or texture is missing, or when the quality module hides far
     * wearers.
     */
    @Override
    public void method_4199(class_4587 poseStack, class_11659 queue, int light, class_10055 state,
            float yRot, float xRot) {
        class_310 minecraft = class_310.method_1551();
        if (state.field_53333) {
            return;
        }
        // Menu avatars have no world entity, so player stays null for them and the world lookup is
        // skipped; it is also null when no world is loaded.
        boolean menu = MenuAvatar.is(state.field_53528);
        class_1657 player = menu || minecraft.field_1687 == null
                ? null
                : minecraft.field_1687.method_8469(state.field_53528) instanceof class_1657 p ? p : null;
        // Outside the menu an id that does not resolve to a class_1657 ends the draw, since worn
        // wings are looked up per player.
        if (player == null && !menu) {
            return;
        }
        // Menu avatars count as self, so without a preview tag they show the local player's worn
        // wings and get distance 0.
        boolean self = menu || player == minecraft.field_1724;
        WingsPreview.Tag tag = WingsPreview.get(state);
        // The preview carries its own worn wings, so it resolves before the local or network lookup.
        WingsManager.Worn worn = tag != null ? tag.worn()
                : self
                        ? WingsManager.wornByLocalPlayer()
                        : WingsManager.parseNetworkValue(
                                VeloUserRegistry.wingsIdFor(
                                        player.method_5667(), player.method_7334().name()));
        String wingsId = worn == null ? null : worn.id();
        // The visibility setting applies only to world players; tagged previews and menu avatars
        // always pass this check.
        if (tag == null && !menu && !WingsCosmeticsModule.shows(self)) {
            return;
        }
        // Wings are skipped while an elytra is worn in the chest slot, except in previews.
        if (wingsId != null && (tag != null || player == null
                || player.method_6118(class_1304.field_6174).method_7909() != class_1802.field_8833)) {
            // An unknown id yields a null type and so a null model, which ends the draw.
            WingsManager.WingType wingType = WingsManager.type(wingsId).orElse(null);
            WingModel model = wingType == null ? null : WingsManager.model(wingsId);
            if (model == null) {
                return;
            }

            // A library card presents one motion instead of reporting whatever its wearer is doing.
            WingAnimator.Motion motion = WingsPreview.Showcase.IDLE.motion;
            // Horizontal speed is position minus previous-tick position, e.g. dx 0.3 and dz 0.4
            // give 0.5 blocks per tick; vertical motion is the raw Y delta, followed by the
            // entity's state flags.
            if (player != null) {
                double dx = player.method_23317() - player.field_6014;
                double dz = player.method_23321() - player.field_5969;
                double speed = Math.sqrt(dx * dx + dz * dz); // blocks per tick
                motion = new WingAnimator.Motion(speed, player.method_23318() - player.field_6036,
                        player.method_24828(), player.method_6128(), player.method_31549().field_7479,
                        player.method_5715(), player.method_5681() || (player.method_5799() && !player.method_24828()));
            }
            // Precedence: a showcase tag beats live motion; otherwise a disabled flap setting
            // swaps in a still, grounded motion; otherwise live motion stays, or IDLE for avatars
            // with no entity.
            if (tag != null && tag.showcase() != null) {
                motion = tag.showcase().motion;
            } else if (!WingsCosmeticsModule.flaps()) {
                motion = new WingAnimator.Motion(0, 0, true, false, false, false, false);
            }
            // The animation key is the preview tag's key when tagged, otherwise the entity id.
            WingAnimator.Pose pose = WingAnimator.pose(
                    tag != null ? tag.key() : state.field_53528,
                    motion,
                    wingType.style(),
                    worn.settings(),
                    wingType.id());
            // Only other players in a world get a measured distance; self and menu avatars pass 0
            // together with self set.
            double locationDistance = !self && player != null && minecraft.field_1724 != null
                    ? player.method_5858(minecraft.field_1724)
                    : 0;
            if (CosmeticsQualityModule.hideFar(self, locationDistance)) {
                return;
            }
            // Lite mode flattens the pose through WingAnimator.plain and later skips shine, glow
            // and particles.
            boolean plainWings = CosmeticsQualityModule.lite(
                    state.field_53528,
                    self,
                    locationDistance);
            if (plainWings) {
                pose = WingAnimator.plain(pose);
            }
            // tint is -1 when the wings are not recolorable, else it is computed from the chosen
            // color and pose time. tintArgb forces full alpha, e.g. 0x3366FF becomes 0xFF3366FF,
            // while -1 stays -1, which as a packed color is opaque white and leaves the texture
            // colors as they are.
            int tint = WingRigs.recolorable(wingsId)
                    ? WingRigs.tint(worn.settings().color(), pose.seconds())
                    : -1;
            int tintArgb = tint < 0 ? -1 : 0xff000000 | tint;
            // Posing comes after the hide checks, so hidden wearers never fill the cache; the
            // texture check follows it, so a missing texture still leaves a cached pose.
            float[][] animated = posed(state.field_53528, model, pose, worn, wingType.offsetY());
            class_2960 texture = WingsManager.texture(wingsId);
            if (texture == null) {
                return;
            }
            // Glowing wing types ignore world light and use 0xF000F0, the same value the overlay
            // layers use.
            int drawLight = wingType.glow() ? 0xF000F0 : light;
            // Everything below is submitted inside this entry once it is moved into the space of
            // the parent model's field_3391 part; no return sits before the matching method_22909
            // at the end.
            poseStack.method_22903();
            ((class_591) (Object) method_17165()).field_3391.method_22703(poseStack);
            // On low quality the living-wings layers are dropped; when they exist they replace the
            // textured mesh, drawing crown and blade layers with the same tint and light.
            LivingWings.Data living = CosmeticsQualityModule.low() ? null : LivingWings.get(wingsId, model);
            if (living != null) {
                float seconds = pose.seconds();
                queue.method_73483(poseStack, class_12249.method_75994(living.crown()), (entry, sink) ->
                        LivingWings.emitCrown(living, model, animated, seconds, entry.method_23761(), entry.method_23762(),
                                tintArgb, (x, y, z, color, u, v, nx, ny, nz) ->
                                        sink.method_23919(x, y, z, color, u, v,
                                                class_4608.field_21444, drawLight, nx, ny, nz)));
                queue.method_73483(poseStack, class_12249.method_75994(living.energy()), (entry, sink) ->
                        LivingWings.emitBlades(living, model, animated, seconds, entry.method_23761(), entry.method_23762(),
                                tintArgb, (x, y, z, color, u, v, nx, ny, nz) ->
                                        sink.method_23919(x, y, z, color, u, v,
                                                class_4608.field_21444, drawLight, nx, ny, nz)));
            } else {
                // Default path: one submission of the textured mesh, every vertex taking the flat
                // tintArgb color.
                queue.method_73483(poseStack, class_12249.method_75994(texture), (entry, sink) -> {
                    Matrix4f matrix = entry.method_23761();
                    Matrix3f normal = entry.method_23762();
                    emit(model, animated, matrix, normal, (x, y, z, u, v, nx, ny, nz) ->
                            sink.method_23919(x, y, z, tintArgb, u, v,
                                    class_4608.field_21444, drawLight, nx, ny, nz));
                });
            }

            // Shine, glow and particles are full-bright and skipped for plain wings.
            if (model.shine != null && !plainWings) {
                // Shine uses the model's own shine color, not the wearer tint, and animates from
                // the pose seconds.
                float seconds = pose.seconds();
                queue.method_73483(poseStack,
                        class_12249.method_76014(
                                class_2960.method_60655("velo-client", SHINE_TEXTURE)),
                        (entry, sink) -> emitShine(model, animated, seconds, entry.method_23761(),
                                (x, y, z, color, u, v) -> sink.method_23919(x, y, z, color, u, v,
                                        class_4608.field_21444, 0xF000F0, 0f, 1f, 0f)));
            }
            // The effect draws in two submissions on separate textures, glow quads on the shine
            // sprite and particles on the atlas; particle offsets and sizes scale with the worn
            // scale setting.
            if (model.effect != null && !plainWings) {
                float seconds = pose.seconds();
                float sparkle = worn.settings().scale();
                queue.method_73483(poseStack,
                        class_12249.method_76014(
                                class_2960.method_60655("velo-client", SHINE_TEXTURE)),
                        (entry, sink) -> emitGlow(model, animated, seconds, tint, entry.method_23761(),
                                (x, y, z, color, u, v) ->
                                        sink.method_23919(x, y, z, color, u, v,
                                                class_4608.field_21444, 0xF000F0, 0f, 1f, 0f)));
                queue.method_73483(poseStack,
                        class_12249.method_76014(
                                class_2960.method_60655("velo-client", PARTICLE_TEXTURE)),
                        (entry, sink) -> emitParticles(model, animated, seconds, sparkle, tint, entry.method_23761(),
                                (x, y, z, color, u, v) -> sink.method_23919(x, y, z, color, u, v,
                                        class_4608.field_21444, 0xF000F0, 0f, 1f, 0f)));
            }
            // Pops the entry pushed above, restoring the stack for the next layer.
            poseStack.method_22909();
        }
    }

    /**
     * The model's glow mask emitted as per-vertex colored quads. Colors are computed once per posed
     * geometry and reused on later draws.
     */
    private static void emitGlow(WingModel model, float[][] animated, float seconds, int tint, Matrix4f modelMatrix, ShineSink out) {
        // Models without a glow section emit nothing; a tint is applied through WingRigs.tinted
        // before any vertex color is computed.
        WingRigs.Glow glow = model.effect.glow();
        if (glow == null) {
            return;
        }
        if (tint >= 0) {
            glow = WingRigs.tinted(glow, tint);
        }
        Vector3f world = new Vector3f();
        // Halves without a glow mask are skipped, and their slots in the cached color array stay
        // null.
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            if (half.glowMask == null) {
                continue;
            }
            float[] g = animated[h];
            // Colors are cached by the identity of the posed geometry array, so they are computed
            // at the seconds of the first draw for that array and reused until posed returns a new
            // one; the weak key lets the entry go once that geometry is unreachable.
            int[][] cachedColors = GLOW_COLORS.computeIfAbsent(
                    animated,
                    shells -> new int[model.halves.length][]);
            int[] color = cachedColors[h];
            if (color == null) {
                int n = half.vertexCount();
                color = new int[n];
                for (int v = 0; v < n; v++) {
                    color[v] = WingRigs.glowColor(glow, half.glowKey[v], half.glowMask[v], seconds);
                }
                cachedColors[h] = color;
            }
            emitColoredQuads(MeshLod.quadIndices(half.triangles), color, g, modelMatrix, world, out);
        }
    }

    /** The single texture coordinate every glow vertex samples. */
    private static final float[] GLOW_UV = {0.25f, 0.5f};

    /** Writes the lit glow quads in bulk; false when the writer rejects the first half. */
    private static boolean glowBulk(WingModel model, float[][] animated, float seconds, int tint,
            Matrix4f modelMatrix, Matrix3f normalMatrix, Object vertices) {
        // Shares the GLOW_COLORS cache with emitGlow, so whichever path draws first for a posed
        // array fills the colors.
        WingRigs.Glow glow = model.effect.glow();
        if (glow == null) {
            return true;
        }
        if (tint >= 0) {
            glow = WingRigs.tinted(glow, tint);
        }
        int[][] cachedColors = GLOW_COLORS.computeIfAbsent(
                animated,
                shells -> new int[model.halves.length][]);
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            if (half.glowMask == null) {
                continue;
            }
            int[] color = cachedColors[h];
            if (color == null) {
                color = new int[half.vertexCount()];
                for (int v = 0; v < color.length; v++) {
                    color[v] = WingRigs.glowColor(glow, half.glowKey[v], half.glowMask[v], seconds);
                }
                cachedColors[h] = color;
            }
            // Keeps only quads with a corner of alpha 4 or more, the same cutoff emitColoredQuads
            // uses.
            int[] lit = litQuads(MeshLod.quadIndices(half.triangles), color);
            // No visible glow quads on this half: nothing to write.
            if (lit.length == 0) {
                continue;
            }
            if (!CosmeticVertexWriter.writeQuads(
                    vertices,
                    lit,
                    half.vertexCount(),
                    animated[h],
                    6,
                    0,
                    3,
                    GLOW_UV,
                    0,
                    0,
                    1f,
                    0f,
                    modelMatrix,
                    normalMatrix,
                    0,
                    color,
                    0xA0000,
                    0xF000F0)) {
                // A rejection at the first half returns false; at a later half it returns true,
                // with the earlier halves already written.
                return h != 0;
            }
        }
        return true;
    }

    /** Lit-quad indices per glow color array. */
    private static final Map<int[], int[]> LIT = new WeakHashMap<>();

    /** True when no wing half has any visible glow quad. */
    private static boolean gpuGlow(WingModel model, float[][] animated, float seconds, int tint,
            Object bulk, Object queue, int texture) {
        // Fills the same color cache, then caches the lit quads per color array in LIT; the first
        // half with any lit quad returns false without checking the rest.
        WingRigs.Glow glow = model.effect.glow();
        if (glow == null) {
            return true;
        }
        if (tint >= 0) {
            glow = WingRigs.tinted(glow, tint);
        }
        int[][] cachedColors = GLOW_COLORS.computeIfAbsent(
                animated,
                shells -> new int[model.halves.length][]);
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            if (half.glowMask == null) {
                continue;
            }
            int[] color = cachedColors[h];
            if (color == null) {
                color = new int[half.vertexCount()];
                for (int v = 0; v < color.length; v++) {
                    color[v] = WingRigs.glowColor(glow, half.glowKey[v], half.glowMask[v], seconds);
                }
                cachedColors[h] = color;
            }
            int[] colors = color;
            // The lit list is keyed by the color array's identity, which changes only when
            // GLOW_COLORS receives new colors.
            int[] lit = LIT.computeIfAbsent(colors, c -> litQuads(MeshLod.quadIndices(half.triangles), c));
            if (lit.length != 0) {
                return false;
            }
        }
        return true;
    }

    /** Quads with at least one corner of alpha 4 or more. */
    private static int[] litQuads(int[] quads, int[] colors) {
        // quads holds four vertex indices per quad; a quad is kept when any corner's alpha (color
        // >>> 24) is at least 4. Example: corner alphas 0, 2, 3, 5 keep the quad; 0, 1, 2, 3 drop
        // it. Empty input returns the input itself.
        int[] out = new int[quads.length];
        int m = 0;
        for (int q = 0; q < quads.length; q += 4) {
            if ((colors[quads[q]] >>> 24) >= 4 || (colors[quads[q + 1]] >>> 24) >= 4
                    || (colors[quads[q + 2]] >>> 24) >= 4 || (colors[quads[q + 3]] >>> 24) >= 4) {
                System.arraycopy(quads, q, out, m, 4);
                m += 4;
            }
        }
        // Every quad lit: reuse the input array.
        return m == out.length ? quads : Arrays.copyOf(out, m);
    }

    /** Quads with per-vertex color, skipping quads whose corners are all nearly transparent. */
    private static void emitColoredQuads(int[] quads, int[] colors, float[] animated, Matrix4f modelMatrix, Vector3f world, ShineSink out) {
        // Walks quadIndices in fours and skips a quad whose highest corner alpha is under 4. Each
        // kept corner's position is read at vertex times six in the posed array, transformed by
        // the pose matrix into the reused world vector, and sent with the fixed UV 0.25, 0.5.
        for (int q = 0; q < quads.length; q += 4) {
            int peak = Math.max(
                    Math.max(colors[quads[q]] >>> 24, colors[quads[q + 1]] >>> 24),
                    Math.max(colors[quads[q + 2]] >>> 24, colors[quads[q + 3]] >>> 24));
            if (peak < 4) {
                continue;
            }
            for (int corner = 0; corner < 4; corner++) {
                int v = quads[q + corner];
                int i = v * 6;
                modelMatrix.transformPosition(animated[i], animated[i + 1], animated[i + 2], world);
                out.accept(world.x, world.y, world.z, colors[v], 0.25f, 0.5f);
            }
        }
    }

    /**
     * Emits each particle as a rotated quad whose UVs cover one cell of the 8x8
     * {@code aura/atlas.png} texture.
     */
    private static void emitParticles(WingModel model, float[][] animated, float seconds, float sparkle, int tint, Matrix4f modelMatrix, ShineSink out) {
        // WingRigs.particle fills seven values, read below as: [0] index into half.sources, [1] to
        // [3] offset, [4] size, [5] opacity, [6] rotation angle.
        Vector3f world = new Vector3f();
        float[] particle = new float[7];
        // inner insets each cell by 1/4096 on every side so sampling stays inside it. Example:
        // cell 10 is column 2, row 1, giving u0 = 0.25 + 1/4096, v0 = 0.125 + 1/4096 and u1 = u0 +
        // 0.125 - 2/4096.
        float inner = 1f / 4096f;
        int catalog = 8;
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            if (half.sources == null) {
                continue;
            }
            float[] g = animated[h];
            for (WingRigs.Particles kind : model.effect.particles()) {
                int cell = WingRigs.cell(kind.kind());
                float u0 = (cell % catalog) / (float) catalog + inner;
                float v0 = (cell / catalog) / (float) catalog + inner;
                float u1 = u0 + 1f / catalog - 2f * inner;
                float v1 = v0 + 1f / catalog - 2f * inner;
                // Each kind gives kind.count() particles per half, recomputed from n, h and
                // seconds on every draw.
                for (int n = 0; n < kind.count(); n++) {
                    WingRigs.particle(kind, n, h, seconds, half.sources.length, particle);
                    // Particles with opacity under 0.02 or no size emit nothing.
                    if (particle[5] < 0.02f || particle[4] <= 0) {
                        continue;
                    }
                    // The anchor is the posed position of a source vertex, so particles follow the
                    // deformed wing.
                    int i = half.sources[(int) particle[0]] * 6;
                    float cx = g[i] + particle[1] * sparkle;
                    float cy = g[i + 1] + particle[2] * sparkle;
                    float cz = g[i + 2] + particle[3] * sparkle;
                    float size = particle[4] * sparkle;
                    // c and s are cos and sin times the half-size; the four corners are (±1, ±1)
                    // rotated by particle[6] and scaled, lying in the local X-Y plane at the
                    // anchor's depth.
                    float c = (float) Math.cos(particle[6]) * size;
                    float s = (float) Math.sin(particle[6]) * size;
                    // Alpha is opacity clamped to 1 and scaled to 0 to 255, e.g. 0.5 gives 128;
                    // RGB comes from the tint when there is one, otherwise from the kind's color.
                    int color = (Math.round(Math.min(1, particle[5]) * 255) << 24)
                            | ((tint >= 0 ? tint : kind.color()) & 0xFFFFFF);
                    float[][] corners = {
                            {-c + s, -s - c, u0, v0}, {c + s, s - c, u1, v0},
                            {c - s, s + c, u1, v1}, {-c - s, -s + c, u0, v1}
                    };
                    /* The quad is emitted in both windings so it shows from either side. */
                    for (int k = 0; k < 8; k++) {
                        // Indices 4 to 7 map to corners 3, 2, 1, 0, reversing the winding for the
                        // back face.
                        float[] corner = corners[k < 4 ? k : 7 - k];
                        modelMatrix.transformPosition(cx + corner[0], cy + corner[1], cz, world);
                        out.accept(world.x, world.y, world.z, color, corner[2], corner[3]);
                    }
                }
            }
        }
    }

    /**
     * Lays a per-vertex glint over the wing in model space, so it rides the wing's pose, and adds a
     * few twinkling star quads.
     */
    private static void emitShine(WingModel model, float[][] animated, float seconds, Matrix4f modelMatrix, ShineSink out) {
        // Per vertex, the glint band is computed from the rest geometry in half.geometry while the
        // specular term uses the posed normal at offsets 3 to 5, so the band keeps its place on
        // the wing surface as it bends.
        int tint = model.shine.color();
        Vector3f world = new Vector3f();
        float[] star = new float[3];
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            float[] g = animated[h];
            int vertices = half.vertexCount();
            /* Glint color per vertex, blended from the shine tint toward white. */
            int[] color = new int[vertices];
            for (int v = 0; v < vertices; v++) {
                int i = v * 6;
                float phase = WingRigs.band(half.geometry[i], half.geometry[i + 1], half.side);
                float shine = WingRigs.glintCore(phase, seconds)
                        + WingRigs.specular(g[i + 3], g[i + 4], g[i + 5]) * 0.55f;
                float rim = WingRigs.glint(phase, seconds) * 0.45f;
                // strength drives alpha, capped at 235, and bright blends each channel toward
                // white. Example: red 64 with bright 0.5 gives 64 + 191 × 0.5 = 159.5, rounded to
                // 160; strength 1 gives alpha 235.
                float strength = Math.min(1f, shine + rim);
                float bright = Math.min(1f, shine * 1.4f);
                int r = Math.round((tint >> 16 & 0xFF) + (255 - (tint >> 16 & 0xFF)) * bright);
                int gr = Math.round((tint >> 8 & 0xFF) + (255 - (tint >> 8 & 0xFF)) * bright);
                int b = Math.round((tint & 0xFF) + (255 - (tint & 0xFF)) * bright);
                color[v] = Math.round(strength * 235) << 24 | r << 16 | gr << 8 | b;
            }
            // The glint shares the alpha-4 cutoff, so a quad drops only when all four of its
            // corners are faint.
            emitColoredQuads(MeshLod.quadIndices(half.triangles), color, g, modelMatrix, world, out);
            /* Star quads in both windings, lifted slightly off the wing. */
            for (int k = 0; k < 7; k++) {
                // star receives a vertex index, an intensity and an angle; stars under 0.02
                // intensity are skipped.
                WingRigs.star(k, h, seconds, half.vertexCount(), star);
                if (star[1] < 0.02f) {
                    continue;
                }
                int i = (int) star[0] * 6;
                // Size reaches 0.15 at full intensity; star UVs use the right half of the sprite,
                // u 0.5 to 1, and each star is pushed 0.03 along Z.
                float size = 0.15f * star[1];
                float c = (float) Math.cos(star[2]) * size, s = (float) Math.sin(star[2]) * size;
                int starColor = Math.round(star[1] * 255) << 24 | 0xFFFFFF;
                float[][] corners = {
                        {-c + s, -s - c, 0.5f, 0.0f}, {c + s, s - c, 1.0f, 0.0f},
                        {c - s, s + c, 1.0f, 1.0f}, {-c - s, -s + c, 0.5f, 1.0f}
                };
                for (int n = 0; n < 8; n++) {
                    float[] corner = corners[n < 4 ? n : 7 - n];
                    modelMatrix.transformPosition(g[i] + corner[0], g[i + 1] + corner[1], g[i + 2] + 0.03f, world);
                    out.accept(world.x, world.y, world.z, starColor, corner[2], corner[3]);
                }
            }
        }
    }

    /** Independent copies of a shell stack (the workspace is overwritten by the next deform). */
    private static float[][] copy(float[][] shells) {
        // Both the outer array and each half are new, so the cached Posed keeps its own data and
        // forms a distinct GLOW_COLORS key.
        float[][] out = new float[shells.length][];
        for (int i = 0; i < shells.length; i++) out[i] = shells[i].clone();
        return out;
    }

    /**
     * Emit every quad of the bent wing: each vertex's bent position and normalized bent normal pushed
     * through the current pose, tagged with the UV captured at load.
     */
    private static void emit(WingModel model, float[][] animated, Matrix4f modelMatrix, Matrix3f normalMatrix, VertexSink out) {
        // Every corner from quadIndices is sent in order, four per quad. A normal of length 1e-6
        // or less is sent as transformed, not divided. UVs come from half.uv, two floats per
        // vertex.
        Vector3f world = new Vector3f();
        Vector3f worldNormal = new Vector3f();
        for (int h = 0; h < model.halves.length; h++) {
            WingModel.Half half = model.halves[h];
            float[] g = animated[h];
            int[] quads = MeshLod.quadIndices(half.triangles);
            for (int k = 0; k < quads.length; k++) {
                int v = quads[k];
                int i = v * 6;
                modelMatrix.transformPosition(g[i], g[i + 1], g[i + 2], world);
                normalMatrix.transform(g[i + 3], g[i + 4], g[i + 5], worldNormal);
                float len = worldNormal.length();
                if (len > 1e-6f) worldNormal.div(len);
                out.accept(world.x, world.y, world.z, half.uv[v * 2], half.uv[v * 2 + 1],
                        worldNormal.x, worldNormal.y, worldNormal.z);
            }
        }
    }
}
