package net.bravovan.velo.client.lyrics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.bravovan.velo.client.util.WorldInfo;

/** Everything the lyrics code needs from the game: camera position, view distance and
 *  line of sight. */
@Environment(EnvType.CLIENT)
final class LyricsMc {
    private LyricsMc() {
    }

    /** Camera world position, or null when there's no player. */
    static double[] cameraPosition() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return null;
        // The camera position can differ from the player's, for example in third person.
        class_243 position = client.field_1773.method_19418().method_71156();
        return new double[]{position.field_1352, position.field_1351, position.field_1350};
    }

    static double renderDistanceBlocks() {
        // Chunks are 16 blocks wide, so a render distance of 12 gives 192 blocks.
        return WorldInfo.renderDistance() * 16.0;
    }

    /** Line-of-sight check from the camera: a point behind terrain is not visible. True when
     *  there's no camera or world. */
    static boolean canSee(double x, double y, double z) {
        class_310 client = class_310.method_1551();
        double[] cam = cameraPosition();
        // With no camera or world nothing can block the view, so the point is treated as visible.
        if (cam == null) return true;
        if (client.field_1687 == null) return true;
        class_243 from = new class_243(cam[0], cam[1], cam[2]);
        class_243 to = new class_243(x, y, z);
        class_3965 hit = client.field_1687.method_17742(new class_3959(
            from, to, class_3959.class_3960.field_23142,
            class_3959.class_242.field_1348, client.field_1724));
        // Visible only when the ray reaches the point without hitting a block.
        return hit.method_17783() == class_239.class_240.field_1333;
    }
}
