/*
 * Draws a player's worn cosmetic items as an extra layer on the player model. register hooks this
 * layer onto matching living-entity renderers. method_4199 then decides per call whether the
 * entity gets wear at all. It takes the list from local state for the local player or the menu
 * avatar, and from VeloUserRegistry otherwise. For each item with a resolved texture, it poses the
 * matrix at one or two model bones and queues the chosen mesh as MeshLod quads, with vertices
 * transformed by emit.
 */
package net.bravovan.velo.client.cosmetics.render;

import java.util.List;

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
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7920;
import net.bravovan.velo.client.cosmetics.wear.NeckSwing;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.devtools.CosmeticsBench;
import net.bravovan.velo.client.emotes.EmoteProps;
import net.bravovan.velo.client.gui.widget.MenuAvatar;
import net.bravovan.velo.client.modules.performance.CosmeticsQualityModule;
import net.bravovan.velo.client.network.VeloUserRegistry;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Feature-layer pass that draws every configured wear item on a player. */
@Environment(EnvType.CLIENT)
public final class WearFeatureRenderer extends class_3887<class_10055, class_591> {

    public WearFeatureRenderer(class_3883<class_10055, class_591> context) {
        super(context);
    }

    /** Attaches the wear layer to the player renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void register() {
        // The callback runs per living-entity renderer. Only entity type class_1299.field_6097
        // with a class_3883 renderer gets the layer, and the raw pattern type is why unchecked
        // warnings are suppressed.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, entityRenderer, helper, context) -> {
            if (entityType == class_1299.field_6097
                    && entityRenderer instanceof class_3883 playerRenderer) {
                helper.register(new WearFeatureRenderer(playerRenderer));
            }
        });
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                             class_10055 state, float limbAngle, float limbDistance) {
        final class_310 client = class_310.method_1551();
        if (state.field_53333) {
            return;
        }
        // Menu avatars have no world entity, so their id is checked first. Otherwise the id is
        // looked up in client.field_1687, and a missing world or a non-class_1657 result leaves
        // player null.
        final boolean menu = MenuAvatar.is(state.field_53528);
        final class_1657 player = menu || client.field_1687 == null ? null
                : client.field_1687.method_8469(state.field_53528) instanceof class_1657 found ? found : null;
        if (player == null && !menu) {
            return;
        }

        // Own wear comes from local state; other players' wear comes from the registry.
        final boolean self = menu || player == client.field_1724;
        // The bench flag hides wear for everyone, including the local player. The distance check
        // after it applies only to other players, and only when both entities exist.
        if (CosmeticsBench.hideWear) {
            return;
        }
        // Skip wear on players far enough away.
        if (!self && player != null && client.field_1724 != null
                && velo$far(player, client.field_1724)) {
            return;
        }
        // player is non-null in the registry branch: self is false only when menu is false, and a
        // null player outside the menu already returned.
        final List<WearManager.Worn> worn = self
                ? WearManager.wornByLocalPlayer()
                : WearManager.parseNetworkValue(VeloUserRegistry.wearFor(player.method_5667(),
                        player.method_7334().name()));
        if (worn.isEmpty()) {
            return;
        }

        // For the menu avatar, player is null, so both flags stay false and head, ears and feet
        // items are never hidden there.
        final boolean helmet = player != null && !player.method_6118(class_1304.field_6169).method_7960();
        final boolean boots = player != null && !player.method_6118(class_1304.field_6166).method_7960();
        final boolean slim = state.field_53520 != null
                && state.field_53520.comp_1629() == class_7920.field_41122;
        final class_591 model = method_17165();
        // swing angles for neck items, only for real players
        final float[] swing = player != null && worn.stream().anyMatch(w ->
                WearManager.type(w.id()).map(t -> "neck".equals(t.slot())).orElse(false))
                ? NeckSwing.update(state.field_53528, state.field_53325, state.field_53326,
                        state.field_53327, state.field_53446) : null;
        // quality tier from the squared distance to other players
        final boolean lite = CosmeticsQualityModule.lite(state.field_53528, self,
                player == null || client.field_1724 == null || self ? 0
                        : player.method_5858(client.field_1724));

        // An unknown type leaves art and texture null. A non-null texture therefore also means
        // type and art are non-null where they are used below.
        for (final WearManager.Worn item : worn) {
            final WearManager.WearType type = WearManager.type(item.id()).orElse(null);
            final WearManager.Model art = type == null ? null : WearManager.model(item.id());
            final class_2960 texture = art == null ? null
                    : WearManager.texture(item.id(), item.color());
            if (texture == null || hidden(type.slot(), helmet, boots)) {
                continue;
            }
            // An item with a mirror bone is drawn twice, side 0 on bone and side 1 on mirrorBone,
            // and each side gets its own mesh from art.
            for (int side = 0; side < (type.mirrorBone() == null ? 1 : 2); side++) {
                final String boneName = side == 0 ? type.bone() : type.mirrorBone();
                final class_630 bone = switch (boneName) {
                    case "body" -> model.field_3391;
                    case "rightArm" -> model.field_3401;
                    case "leftArm" -> model.field_27433;
                    case "rightLeg" -> model.field_3392;
                    case "leftLeg" -> model.field_3397;
                    default -> model.field_3398;
                };
                final float squeeze = slim ? armSqueeze(boneName) : 0.0f;
                // pose at the bone, then the item's offset in 1/64 units
                matrices.method_22903();
                bone.method_22703(matrices);
                // Offsets are in 1/64 units: offset moves along y and depth moves toward negative
                // z, so an offset of 4 is 0.0625.
                if (item.offset() != 0 || item.depth() != 0) {
                    matrices.method_46416(0, item.offset() / 64.0f, -item.depth() / 64.0f);
                }
                // swing is non-null only for a real player wearing some neck-slot item. It is
                // computed once per call from the entity id and state fields, and it bends only
                // neck items.
                if (swing != null && "neck".equals(type.slot())) {
                    swing(matrices.method_23760().method_23761(), matrices.method_23760().method_23762(), swing);
                }
                // lite comes from the squared distance to the local player, using 0 for self, the
                // menu avatar or a missing local player. The global low setting wins when art has
                // a low mesh for this side.
                final EmoteProps.Mesh mesh = CosmeticsQualityModule.low()
                        && art.lowMesh(side) != null ? art.lowMesh(side) : art.mesh(side, !lite);
                // 0xFFFFFFFF is opaque white, so the texture is drawn untinted. The overlay is
                // fixed to class_4608.field_21444, and light is passed through.
                queue.method_73483(matrices, class_12249.method_75994(texture),
                        (entry, consumer) -> emit(mesh, squeeze, entry.method_23761(), entry.method_23762(),
                    (x, y, z, u, v, nx, ny, nz) -> consumer.method_23919(
                    x, y, z, 0xFFFFFFFF, u, v, class_4608.field_21444, light, nx, ny, nz)));
                // Paired with method_22903 above, so the bone, offset and swing transforms of one
                // side do not carry into the next side or item.
                matrices.method_22909();
            }
        }
    }

    /** Rotates pose and normal by the swing angles around a pivot just above the bone origin. */
    private static void swing(Matrix4f pose, Matrix3f normal, float[] swing) {
        float pivot = 0.03125f;
        // Translating up by 1/32, rotating X then Z by the negated angles, and translating back
        // turns the pose about that pivot.
        pose.translate(0, pivot, 0).rotateX(-swing[0]).rotateZ(-swing[1]).translate(0, -pivot, 0);
        // The normal matrix gets the same rotations without the translations, because normals are
        // directions.
        normal.rotateX(-swing[0]).rotateZ(-swing[1]);
    }

    // true when the other entity is far enough for its wear to be hidden
    private static boolean velo$far(Object a, Object b) {
        // Passes the squared distance from method_5858, with false as the first flag. The caller
        // passes only non-null players.
        return CosmeticsQualityModule.hideWear(false, ((class_1297) a).method_5858((class_1297) b));
    }

    private static boolean hidden(String slot, boolean helmet, boolean boots) {
        // A worn helmet hides head and ears items, and boots hide feet items. Every other slot
        // always shows.
        return (helmet && ("head".equals(slot) || "ears".equals(slot))) || (boots && "feet".equals(slot));
    }

    // slim arms: x anchor for pulling arm wear inward
    private static float armSqueeze(String bone) {
        // The left arm anchors at x = -1 and the right at x = 1 in mesh units. Other bones return
        // 0, which turns the squeeze off.
        return "leftArm".equals(bone) ? -1.0f : "rightArm".equals(bone) ? 1.0f : 0.0f;
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface VertexSink {
        /**
         * The arguments are position, texture coordinate and normal after transformation.
         */
        void accept(float x, float y, float z, float u, float v, float nx, float ny, float nz);
    }

    // emits 8-float vertices through the pose and normal matrices, as quads
    private static void emit(EmoteProps.Mesh mesh, float squeeze,
            Matrix4f position, Matrix3f normal, VertexSink sink) {
        final float[] v = mesh.vertices();
        final int[] quads = MeshLod.quads(mesh); // shared-edge tris as quads, cached per mesh
        final Vector3f p = new Vector3f();
        final Vector3f n = new Vector3f();
        // Each quad index becomes one vertex, four per quad. An unpaired triangle repeats its last
        // vertex as a zero-area fourth corner.
        for (int k = 0; k < quads.length; k++) {
            final int i = quads[k] * 8;
            float x = v[i];
            if (squeeze != 0) {
                // x moves to 75% of its distance from the anchor: with squeeze 1, x = 3 becomes 1
                // + 2 × 0.75 = 2.5.
                x = squeeze + (x - squeeze) * 0.75f;
            }
            // Mesh positions are in sixteenths, so they are divided by 16 before the pose applies.
            position.transformPosition(x / 16.0f, v[i + 1] / 16.0f, v[i + 2] / 16.0f, p);
            normal.transform(v[i + 3], v[i + 4], v[i + 5], n);
            final float length = n.length();
            // The normal matrix may scale, so the result is renormalized. A near-zero normal is
            // passed through unchanged.
            if (length > 1.0e-6f) {
                n.div(length);
            }
            sink.accept(p.x, p.y, p.z, v[i + 6], v[i + 7], n.x, n.y, n.z);
        }
    }

}
