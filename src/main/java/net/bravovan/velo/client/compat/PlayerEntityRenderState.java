/*
 * Copies what rendering needs from a class_742 player into a mutable object with public fields.
 * of() fills the fields once for a single frame's tickDelta. Values that depend on tickDelta or
 * the camera are not updated afterwards.
 */
package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

/**
 * A snapshot of the player fields used for rendering.
 */
@Environment(EnvType.CLIENT)
public class PlayerEntityRenderState {
    public int id;
    public float bodyYaw;
    public double x, y, z;
    public boolean invisible;
    public int outlineColor;
    public double squaredDistanceToCamera;
    public class_8685 skinTextures;
    /**
     * Holds class_1799.field_8037 until of() overwrites it, so an instance made with new starts
     * from that value.
     */
    public class_1799 equippedChestStack = class_1799.field_8037;

    /** Snapshot of a live player for rendering, at the given frame tick delta. */
    public static PlayerEntityRenderState of(class_742 player, float tickDelta) {
        PlayerEntityRenderState state = new PlayerEntityRenderState();
        state.id = player.method_5628();
        // Body yaw and x, y, z are each computed from tickDelta and a pair of player values, in
        // the argument order shown.
        state.bodyYaw = class_3532.method_17821(tickDelta, player.field_6220, player.field_6283);
        state.x = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
        state.y = class_3532.method_16436(tickDelta, player.field_6036, player.method_23318());
        state.z = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());
        class_746 self = class_310.method_1551().field_1724;
        // The player is hidden only if method_5767 is true and either no local player exists or
        // method_5756 with that player is true. With no local player, method_5767 alone decides.
        state.invisible = player.method_5767() && (self == null || player.method_5756(self));
        state.outlineColor = 0;
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        // With no camera, the distance falls back to 0.0.
        state.squaredDistanceToCamera = camera == null ? 0.0 : player.method_5707(camera.method_19326());
        state.skinTextures = player.method_52814();
        state.equippedChestStack = player.method_6118(class_1304.field_6174);
        return state;
    }
}
