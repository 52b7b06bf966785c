/*
 * Keeps up to twelve kill-effect bursts and draws them after entities each frame. spawn turns each
 * burst to face the camera and appends it. frame, under the same class lock, advances each burst
 * by its own elapsed time, removes finished ones and copies the geometry of the rest. submit draws
 * each copy with the aura atlas, translated to the burst's position relative to the camera.
 */
package net.bravovan.velo.client.cosmetics.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;
import net.bravovan.velo.client.pvp.PvpCompat;

/**
 * Expiring kill-effect bursts drawn at the kill position.
 */
@Environment(EnvType.CLIENT)
public final class KillFxRenderer {
    private static final int LIGHT = 15728880;
    private static final int MAX_ACTIVE = 12;
    private static final List<Active> ACTIVE = new ArrayList<Active>();

    private KillFxRenderer() {
    }

    public static synchronized void spawn(KillFxEffects.Kind kind, AuraEffects.Settings settings, double x, double y, double z) {
        double[] cam = PvpCompat.cameraPos();
        // facing gets the horizontal vector from the kill position to the camera.
        KillFxEffects.Burst burst = new KillFxEffects.Burst(kind, System.nanoTime()).facing(cam[0] - x, cam[2] - z);
        // New entries go to the end, so index 0 is the oldest. Evicting it keeps the list at
        // twelve or fewer.
        if (ACTIVE.size() >= 12) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(new Active(burst, settings, x, y, z));
    }

    private static synchronized List<Object[]> frame() {
        if (ACTIVE.isEmpty()) {
            return List.of();
        }
        long now = System.nanoTime();
        ArrayList<Object[]> out = new ArrayList<Object[]>();
        // Walking from the end lets remove(i) drop finished bursts without skipping the next
        // entry.
        for (int i = ACTIVE.size() - 1; i >= 0; --i) {
            Active active = ACTIVE.get(i);
            // dt is capped at 0.1 s, so a long pause cannot jump a burst ahead. On its first
            // frame, when lastNanos is 0, a burst gets 0.001 s. For example, 250 ms since the last
            // frame becomes 0.1.
            float dt = active.lastNanos == 0L ? 0.001f : Math.min(0.1f, (float)(now - active.lastNanos) / 1.0E9f);
            active.lastNanos = now;
            active.burst.update(dt, active.settings);
            if (active.burst.done()) {
                ACTIVE.remove(i);
                continue;
            }
            AuraFeatureRenderer.Mesh mesh = new AuraFeatureRenderer.Mesh();
            active.burst.draw(active.settings, mesh);
            // A burst that drew nothing this frame stays in the list but is not submitted.
            if (mesh.size <= 0) continue;
            out.add(new Object[]{Arrays.copyOf(mesh.data, mesh.size), active});
        }
        return out;
    }

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> KillFxRenderer.submit(context.matrices(), context.commandQueue()));
    }

    private static void submit(class_4587 matrices, class_11659 queue) {
        List<Object[]> frame = KillFxRenderer.frame();
        if (frame.isEmpty()) {
            return;
        }
        double[] cam = PvpCompat.cameraPos();
        class_2960 texture = class_2960.method_60655("velo-client", "textures/cosmetics/aura/atlas.png");
        for (Object[] item : frame) {
            float[] geometry = (float[])item[0];
            Active active = (Active)item[1];
            matrices.method_22903();
            // Geometry is relative to the burst, so the pose is moved by the burst position minus
            // the camera position. method_22903 and method_22909 bracket this per burst.
            matrices.method_22904(active.x - cam[0], active.y - cam[1], active.z - cam[2]);
            // Uses the glow material (method_76014) and reuses AuraFeatureRenderer.emit with a
            // fixed light value and the normal (0, 1, 0).
            queue.method_73483(matrices, class_12249.method_76014(texture), (entry, consumer) -> AuraFeatureRenderer.emit(geometry, entry.method_23761(), (x, y, z, color, u, v) -> consumer.method_23919(x, y, z, color, u, v, class_4608.field_21444, 15728880, 0.0f, 1.0f, 0.0f)));
            matrices.method_22909();
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Active {
        final KillFxEffects.Burst burst;
        final AuraEffects.Settings settings;
        final double x;
        final double y;
        final double z;
        /**
         * Zero until the first frame() update. It is only read and written inside the synchronized
         * frame().
         */
        long lastNanos;

        Active(KillFxEffects.Burst burst, AuraEffects.Settings settings, double x, double y, double z) {
            this.burst = burst;
            this.settings = settings;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
