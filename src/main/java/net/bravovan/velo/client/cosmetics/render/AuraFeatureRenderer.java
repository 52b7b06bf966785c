package net.bravovan.velo.client.cosmetics.render;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.modules.cosmetics.AuraCosmeticsModule;
import net.bravovan.velo.client.modules.performance.CosmeticsQualityModule;
import net.bravovan.velo.client.network.VeloUserRegistry;
import net.bravovan.velo.client.pvp.PvpCompat;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders worn auras as textured particle quads taken from an atlas. The
 * emitter's particles are built into a flat vertex buffer in the player's
 * body space and submitted through the render queue. Other players' auras
 * are rebuilt from their Velo-network choice, so everyone you see wears
 * theirs.
 */
@Environment(EnvType.CLIENT)
public final class AuraFeatureRenderer extends class_3887<class_10055, class_591> {
    private static final int LIGHT = 0xF000F0;

    /**
     * Accumulates the mote quads of one frame. Reused across frames: reset,
     * refilled and copied out.
     */
    @Environment(EnvType.CLIENT)
    static final class Mesh implements AuraEffects.Out {
        /** x y z u v color-bits per vertex. */
        float[] data = new float[4 * 6 * 1024];
        int size;

        /** Horizontal direction toward the camera; facing motes span the axis perpendicular to it. */
        float faceX;
        float faceZ = 1;
        /** Vertical tilt applied to flat motes; 0 keeps them lying flat. */
        float flatTilt;

        Mesh reset() {
            size = 0;
            return this;
        }

        void vertex(float x, float y, float z, float u, float v, int color) {
            // Every vertex takes six floats, so the buffer only grows when the next six would not
            // fit; doubling keeps refills rare across a frame.
            if (size + 6 > data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = x;
            data[size++] = y;
            data[size++] = z;
            data[size++] = u;
            data[size++] = v;
            // The packed ARGB int is stored bit-for-bit in a float slot; emit reads it back with
            // floatToRawIntBits, so the two must stay paired.
            data[size++] = Float.intBitsToFloat(color);
        }

        /** rgb with the particle alpha folded into the high byte. */
        private static int color(int rgb, float a) {
            // Alpha is clamped to 0..1 before scaling, so 1.3 gives 255 and -0.2 gives 0 rather
            // than wrapping into the colour bits.
            int alpha = Math.round(Math.max(0, Math.min(1, a)) * 255f);
            return alpha << 24 | rgb & 0xFFFFFF;
        }

        /** A quad from a flat {@code {x,y,z}×4} ordered-corner array. */
        private void quad(float[] c, int cell, int color) {
            quad(c[0], c[1], c[2], c[3], c[4], c[5],
                c[6], c[7], c[8], c[9], c[10], c[11], cell, color);
        }

        /** One cell of the 8×8 atlas, inset slightly so filtering can't bleed a neighbour, emitted in both windings. */
        private static final float INSET_U = 1 / 4096f;
        private static final float INSET_V = 1 / 4096f;

        private void quad(float x0, float y0, float z0, float x1, float y1, float z1,
                          float x2, float y2, float z2, float x3, float y3, float z3,
                          int cell, int color) {
            // Each quad writes 8 vertices of 6 floats, so 48 slots are reserved up front; growing
            // to at least size + 48 keeps one copy enough even when doubling falls short.
            if (size + 48 > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + 48));
            // Cell indexes run row-major over 8 columns: cell 10 starts at u = 2/8, v = 1/8,
            // shifted in by the inset.
            float u0 = (cell % 8) / 8f + INSET_U;
            float v0 = (cell / 8) / 8f + INSET_V;
            float u1 = u0 + 1 / 8f - 2 * INSET_U;
            float v1 = v0 + 1 / 8f - 2 * INSET_V;
            // Emit both windings so the quad shows from either side.
            vertex(x0, y0, z0, u0, v0, color);
            vertex(x1, y1, z1, u0, v1, color);
            vertex(x2, y2, z2, u1, v1, color);
            vertex(x3, y3, z3, u1, v0, color);
            // The second half repeats the corners in reverse order so the back face has its own
            // front-facing winding.
            vertex(x3, y3, z3, u1, v0, color);
            vertex(x2, y2, z2, u1, v1, color);
            vertex(x1, y1, z1, u0, v1, color);
            vertex(x0, y0, z0, u0, v0, color);
        }

        @Override
        public void sprite(float x, float y, float z, float size, int rgb, float alpha,
                           int cell) {
            sprite(x, y, z, size, rgb, alpha, cell, 0);
        }

        @Override
        public void sprite(float x, float y, float z, float size, int rgb, float alpha,
                           int cell, float rot) {
            // Near-invisible or near-zero motes are dropped before any vertices are written.
            if (alpha <= 0.01f || size <= 0.001f) return;
            int color = color(rgb, alpha);
            int atlasCell = AuraEffects.cell(cell);
            // In-plane spin: rotate the corner offsets before applying them.
            float cs = (float) Math.cos(rot) * size, sn = (float) Math.sin(rot) * size;
            // These are the corner offsets (-1,+1) and (+1,-1) rotated by rot and scaled by size;
            // negating them gives the other two corners, so the quad stays centred on x, y, z.
            float ax = -cs - sn, ay = -sn + cs;
            float bx = -cs + sn, by = -sn - cs;
            if (AuraEffects.facing(cell)) {
                // Billboard plane spans the horizontal axis (faceZ,0,-faceX)
                // and up (0,1,0).
                float rx = faceZ, rz = -faceX;
                quad(x + rx * ax, y + ay, z + rz * ax, x + rx * bx, y + by, z + rz * bx,
                    x - rx * ax, y - ay, z - rz * ax, x - rx * bx, y - by, z - rz * bx,
                    atlasCell, color);
            } else {
                // Upright motes are two crossed vertical quads about +Y.
                if (AuraEffects.upright(cell)) {
                    quad(x + ax, y + ay, z, x + bx, y + by, z,
                        x - ax, y - ay, z, x - bx, y - by, z, atlasCell, color);
                    quad(x, y + ay, z + ax, x, y + by, z + bx,
                        x, y - ay, z - ax, x, y - by, z - bx, atlasCell, color);
                }
                // Flat motes lie in the horizontal plane, tilted by flatTilt.
                if (AuraEffects.flat(cell)) {
                    float t = flatTilt;
                    // With flatTilt 0 the quad lies in the XZ plane, using ay and by as depth; a
                    // nonzero tilt lifts opposite corners by t times that offset.
                    quad(x + ax, y - ay * t, z - ay,
                        x + bx, y - by * t, z - by,
                        x - ax, y + ay * t, z + ay,
                        x - bx, y + by * t, z + by, atlasCell, color);
                }
            }
        }

        @Override
        public void quad(float[] corners, int cell, int rgb, float alpha) {
            if (alpha > 0.01f) quad(corners, cell, color(rgb, alpha));
        }

        @Override
        public void panel(float x, float y, float z, float width, float height,
                          float nx, float nz, int cell, int rgb, float alpha) {
            if (alpha <= 0.01f) return;
            // The tangent is the horizontal normal turned a quarter turn, scaled to half the
            // width, so the panel is centred on x, z.
            float tx = -nz * width / 2, tz = nx * width / 2;
            quad(x + tx, y + height / 2, z + tz,
                x + tx, y - height / 2, z + tz,
                x - tx, y - height / 2, z - tz,
                x - tx, y + height / 2, z - tz, cell, color(rgb, alpha));
        }

        @Override
        public void beam(float ax, float ay, float az, float bx, float by, float bz,
                         float width, int rgb, float alpha) {
            if (alpha <= 0.01f) return;
            Vector3f axis = new Vector3f(bx - ax, by - ay, bz - az);
            // A zero-length beam has no direction, so it is skipped.
            if (axis.lengthSquared() < 1.0e-8f) return;
            Vector3f side = new Vector3f(axis).cross(0, 1, 0);
            // A vertical axis crossed with +Y gives nearly nothing, so any horizontal side will
            // do.
            if (side.lengthSquared() < 1.0e-6f) side.set(1, 0, 0);
            side.normalize(width / 2);
            // Crossing the axis with the side gives a second width direction; the two crossed
            // quads keep the beam visible from any angle.
            Vector3f height = new Vector3f(axis).cross(side).normalize(width / 2);
            int color = color(rgb, alpha);
            for (Vector3f d : new Vector3f[]{side, height}) {
                quad(new float[]{
                    ax - d.x, ay - d.y, az - d.z, bx - d.x, by - d.y, bz - d.z,
                    bx + d.x, by + d.y, bz + d.z, ax + d.x, ay + d.y, az + d.z}, 2, color);
            }
        }
    }

    /** Reused across frames: cleared, refilled, copied out. */
    private static final Mesh SCRATCH = new Mesh();

    /**
     * Points the facing motes toward the camera using the horizontal
     * direction from the pose's translation. Strongly scaled poses use a
     * fixed facing with a slight tilt for flat motes instead.
     */
    private static void aim(Matrix4f pose) {
        float scaleX = (float) Math.sqrt(pose.m00() * pose.m00()
            + pose.m01() * pose.m01() + pose.m02() * pose.m02());
        // A pose scaled past 4 on X is taken as a close-up view whose translation no longer says
        // where the camera is, so a fixed facing toward -Z is used.
        if (scaleX > 4.0f) {
            SCRATCH.faceX = 0;
            SCRATCH.faceZ = -1;
            SCRATCH.flatTilt = 0.36f;
            return;
        }

        SCRATCH.flatTilt = 0.0f;
        // The pose translation is the entity origin relative to the camera, so its negation points
        // back toward the camera.
        float dx = -pose.m30(), dz = -pose.m32();
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // Directly above or below the camera there is no horizontal direction, so the previous
        // facing is kept.
        if (len > 0.001f) {
            SCRATCH.faceX = dx / len;
            SCRATCH.faceZ = dz / len;
        }
    }

    /** Last built geometry for an entity, with its build time and aura id. */
    @Environment(EnvType.CLIENT)
    private record CachedAura(long nanos, float[] geometry, String id) {}

    @Environment(EnvType.CLIENT)
    interface Sink {
        void accept(float x, float y, float z, int argb, float u, float v);
    }

    private static final Map<Object, CachedAura> AURA_CACHE = new HashMap<>();

    static final String TEXTURE_PATH = "textures/cosmetics/aura/atlas.png";

    /**
     * Returns the cached geometry while it is still fresh for the same aura;
     * otherwise advances the emitter and rebuilds. The cache is dropped
     * entirely once it grows past 256 entries.
     */
    private static float[] geometry(Object key, AuraManager.Worn worn,
                                    double x, double y, double z, boolean self) {
        long now = System.nanoTime();
        CachedAura cached = AURA_CACHE.get(key);
        // Cached geometry is reused only for the same aura id and within the quality module's pose
        // interval, so changing auras rebuilds at once.
        if (worn != null && cached != null && cached.id().equals(worn.id()) &&
            now - cached.nanos() < CosmeticsQualityModule.poseNanos(self)) {
            return cached.geometry();
        }
        float[] built = geometry(key, worn, x, y, z);
        if (worn != null && built != null) {
            // Clearing everything instead of evicting one bounds memory from players who have
            // left, at the cost of one rebuild each.
            if (AURA_CACHE.size() > 256) AURA_CACHE.clear();
            AURA_CACHE.put(key, new CachedAura(now, built, worn.id()));
        }
        return built;
    }

    private static float[] geometry(Object key, AuraManager.Worn worn,
                                    double x, double y, double z) {
        AuraEffects.Kind kind = worn == null ? null : AuraEffects.kind(worn.id());
        if (kind == null) return null;
        AuraEffects.Emitter emitter = AuraManager.emitter(key, kind);
        // Without a local player there is no world to probe, so the entity's own height serves as
        // ground.
        double ground = PvpCompat.localPlayer() == null
            ? y
            : PvpCompat.groundBelow(x, y + 0.01, z, 24);
        // Ground is passed as an offset relative to y, capped at 0, or NaN when no ground was
        // found within the 24-block probe.
        emitter.ground(Double.isNaN(ground) ? Float.NaN : (float) Math.min(0, ground - y));
        // The emitter advances by real elapsed time, so its speed does not depend on how often it
        // is drawn.
        float dt = emitter.tick(System.nanoTime());
        emitter.update(dt, worn.settings(), x, y, z);
        Mesh mesh = SCRATCH.reset();
        emitter.draw(worn.settings(), x, y, z, mesh);
        // SCRATCH is reused by every entity, so the result is copied out before the next build
        // overwrites it.
        return Arrays.copyOf(mesh.data, mesh.size);
    }

    /** Transforms each vertex by the pose and hands it to the sink. */
    static void emit(float[] g, Matrix4f pose, Sink sink) {
        org.joml.Vector3f p = new org.joml.Vector3f();
        for (int i = 0; i < g.length; i += 6) {
            pose.transformPosition(g[i], g[i + 1], g[i + 2], p);
            // Attributes are passed as position, colour, then UV, matching Sink's parameter order
            // rather than the buffer's.
            sink.accept(p.x, p.y, p.z, Float.floatToRawIntBits(g[i + 5]), g[i + 3], g[i + 4]);
        }
    }

    public AuraFeatureRenderer(
        net.minecraft.class_3883<class_10055, class_591> parent) {
        super(parent);
    }

    public static void register() {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
            (entityType, entityRenderer, registrationHelper, context) -> {
                // Only entities of this one type receive the feature.
                if (entityType != class_1299.field_6097) return;
                if (!(entityRenderer instanceof net.minecraft.class_3883<?, ?> raw)) return;
                @SuppressWarnings("unchecked")
                net.minecraft.class_3883<class_10055,
                    class_591> parent = (net.minecraft.class_3883<class_10055, class_591>) raw;
                registrationHelper.register(new AuraFeatureRenderer(parent));
            });
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            class_10055 state, float limbAngle, float limbDistance) {
        class_310 client = class_310.method_1551();
        if (state.field_53333) return;
        // Menu avatars and real players both render; the local player wears
        // their own choice, others the aura named in the network registry.
        boolean menu = net.bravovan.velo.client.gui.widget.MenuAvatar
            .is(state.field_53528);
        // Menu avatars have no world entity, so no lookup is done for them.
        net.minecraft.class_1657 player = menu || client.field_1687 == null ? null :
            client.field_1687.method_8469(state.field_53528) instanceof
                net.minecraft.class_1657 p ? p : null;
        // A world entity that is not a player gets no aura.
        if (player == null && !menu) return;
        boolean self = menu || player == client.field_1724;
        AuraManager.Worn worn = self
            ? AuraManager.wornByLocalPlayer()
            : AuraManager.parseNetworkValue(VeloUserRegistry.auraIdFor(player.method_5667(),
                player.method_7334().name()));
        if (!menu && !AuraCosmeticsModule.shows(self)) return;

        float particles = 1.0f;
        if (worn != null && !self && AuraCosmeticsModule.fewerForOthers()) {
            // Reductions multiply: fewer-for-others and lite mode together give 0.5 × 0.40 = 0.20,
            // or 0.10 on low quality.
            particles *= 0.5f;
        }
        if (CosmeticsQualityModule.hideFar(self,
            !self && player != null && client.field_1724 != null
                ? player.method_5858(client.field_1724) : 0.0)) return;
        if (worn != null && CosmeticsQualityModule.lite(state.field_53528, self,
            !self && player != null && client.field_1724 != null
                ? player.method_5858(client.field_1724) : 0.0)) {
            particles *= CosmeticsQualityModule.low() ? 0.20f : 0.40f;
        }

        matrices.method_22903();
        toWorld(matrices, state.field_53446);
        // Orient the facing motes toward the camera.
        aim(matrices.method_23760().method_23761());
        // particleScale is shared static state; it is reset in finally so a failed build cannot
        // leave it lowered for other entities.
        AuraEffects.particleScale = particles;
        float[] g;
        try {
            // The entity id is boxed as the key so the cache and the emitter map hold one entry
            // per entity.
            g = geometry(Integer.valueOf(state.field_53528), worn, state.field_53325,
                state.field_53326, state.field_53327, self);
        } finally {
            AuraEffects.particleScale = 1.0f;
        }
        if (g == null || g.length == 0) {
            // The pushed pose must be popped on every path, including this early exit.
            matrices.method_22909();
            return;
        }

        class_2960 texture = class_2960.method_60655("velo-client", TEXTURE_PATH);
        // Geometry is transformed through the queued entry's pose rather than the one captured
        // here.
        queue.method_73483(matrices, class_12249.method_76014(texture), (entry, consumer) ->
            emit(g, entry.method_23761(), (x, y, z, argb, u, v) ->
            consumer.method_23919(x, y, z, argb, u, v,
                class_4608.field_21444, LIGHT, 0.0f, 1.0f, 0.0f)));
        matrices.method_22909();
    }

    /**
     * Moves from the entity's render origin into the space the aura geometry
     * is built in: raised, rotated by the body yaw and flipped on X and Y.
     */
    private static void toWorld(class_4587 matrices, float bodyYaw) {
        // The 1.501 lift together with the X/Y flip puts the origin into the model-space
        // orientation the emitter builds in.
        matrices.method_46416(0.0f, 1.501f, 0.0f);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
    }
}
