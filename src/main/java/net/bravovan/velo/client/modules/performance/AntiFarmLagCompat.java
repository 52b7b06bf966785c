package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Reads the client's world and the local player's position through the client instance,
 * for callers that should not depend on those types directly.
 */
@Environment(EnvType.CLIENT)
final class AntiFarmLagCompat {
    private AntiFarmLagCompat() {}

    static Object world() {
        // May be null before a world is joined; callers must handle that.
        return class_310.method_1551().field_1687;
    }

    static double[] playerPos() {
        class_746 player = class_310.method_1551().field_1724;
        // Null when no local player exists, for example on the title screen.
        return player == null ? null : new double[] {player.method_23317(), player.method_23318(), player.method_23321()};
    }

    static int[] cameraSection() {
        double[] pos = playerPos();
        // A shift right by 4 turns a block coordinate into a 16-block section index. Flooring
        // first keeps negatives correct: x = -0.5 floors to -1, and -1 >> 4 gives section -1, not
        // 0.
        return pos == null ? null : new int[] {
            (int) Math.floor(pos[0]) >> 4, (int) Math.floor(pos[1]) >> 4, (int) Math.floor(pos[2]) >> 4};
    }
}
