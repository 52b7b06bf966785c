/*
 * Registers a hook after entity rendering that, while redstone mode is active, submits each entry
 * from RmRender.ghostBlocks as a 0.86-size model at full-bright light with a pulsing overlay.
 */
package net.bravovan.velo.client.redstone;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.bravovan.velo.client.pvp.PvpCompat;

/** Draws ghost blocks as slightly shrunk block models. */
@Environment(EnvType.CLIENT)
final class RmBlockRender {

    private static final int LIGHT = 0x00F000F0;
    private static final float SCALE = 0.86f;
    /**
     * Swings between 0.22 and 0.38 over about 4.1 seconds (2π × 650 ms).
     */
    private static float glow() {
        return 0.30f + 0.08f * (float) Math.sin(System.currentTimeMillis() / 650.0);
    }

    private RmBlockRender() {
    }

    static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register((WorldRenderEvents.AfterEntities) context -> {
            if (RedstoneMode.active()) submit(context.matrices(), context.commandQueue());
        });
    }

    private static void submit(class_4587 matrices, class_11659 queue) {
        List<Object[]> blocks = RmRender.ghostBlocks();
        if (blocks.isEmpty()) return;
        double[] camera = PvpCompat.cameraPos();
        // Pulsing overlay tint so the ghost blocks stand out.
        int overlay = class_4608.method_23624(glow(), false);
        // Shifting by (1 - 0.86) / 2 = 0.07 before scaling centres the shrunk model in its cell.
        float inset = (1 - SCALE) / 2f;
        for (Object[] block : blocks) {
            // Push and pop around each block so its translate and scale do not carry into the
            // next; entries hold integer coordinates at indices 0 to 2 and the state at 3.
            matrices.method_22903();
            matrices.method_22904(
                    (int) block[0] - camera[0] + inset,
                    (int) block[1] - camera[1] + inset,
                    (int) block[2] - camera[2] + inset);
            matrices.method_22905(SCALE, SCALE, SCALE);
            queue.method_73481(matrices, (class_2680) block[3], LIGHT, overlay, 0);
            matrices.method_22909();
        }
    }
}
