package net.bravovan.velo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_898;
import net.bravovan.velo.client.modules.performance.AntiFarmLagModule;
import net.bravovan.velo.client.modules.performance.EntityVisCache;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two interceptions of the entity visibility test in the entity-render pass:
 *  - Item entities (class_1542, class_1303) while AntiFarmLagModule's item-farm mode is on:
 *    dropped past 40 blocks, and between 4 and 40 blocks clustered and tested against a budget.
 *  - Turbo fast path for other entities while the camera is still: reuse the stored visibility
 *    answer when it is under 5 ms old and camera and entity still match.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class TurboEntityVisibilityMixin {

    // Camera tracking (written once per frame at the head of the render pass)
    @Unique private static double velo$lastX, velo$lastY, velo$lastZ;
    /**
     * Last seen camera pitch and yaw, compared exactly each frame. Any change, however small,
     * counts as movement.
     */
    @Unique private static float velo$lastXRot, velo$lastYRot;
    /**
     * Starts true so the first frame never takes the turbo fast path before a camera position has
     * been recorded.
     */
    @Unique private static boolean velo$camMoved = true;
    /**
     * One timestamp shared by every visibility test in the frame, so cache ages are measured
     * against the frame start.
     */
    @Unique private static long velo$frameNanos;

    @Unique
    private static boolean velo$itemAnswer(class_1297 entity, boolean vis) {
        // Stores a pass marker instead of a time: the negated pass id goes where a timestamp would
        // go, with zeroed camera and entity values. A reused pass then matches on that marker
        // alone.
        if (entity instanceof EntityVisCache c) {
            c.velo$visStore(-AntiFarmLagModule.itemPassId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, vis);
        }
        return vis;
    }

    @Inject(method = "method_72917", at = @At("HEAD"))
    private void velo$newItemFrame(CallbackInfo ci) {
        // Runs before any visibility test in the pass, so velo$camMoved and the frame time are
        // already set when the redirect reads them.
        net.minecraft.class_4184 cam = class_310.method_1551().field_1773.method_19418();
        class_243 pos = cam.method_71156();
        velo$camMoved = pos.field_1352 != velo$lastX || pos.field_1351 != velo$lastY || pos.field_1350 != velo$lastZ
                || cam.method_19329() != velo$lastXRot || cam.method_19330() != velo$lastYRot;
        velo$lastX = pos.field_1352; velo$lastY = pos.field_1351; velo$lastZ = pos.field_1350;
        velo$lastXRot = cam.method_19329(); velo$lastYRot = cam.method_19330();
        velo$frameNanos = System.nanoTime();
        AntiFarmLagModule.beginItemFrame(velo$camMoved);
    }

    /**
     * require=0: if the target call is not found, the vanilla visibility test runs unchanged.
     */
    @Redirect(method = "method_72917",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/class_898;method_3950(Lnet/minecraft/class_1297;Lnet/minecraft/class_4604;DDD)Z"),
              require = 0)
    private boolean velo$reuseVisibility(class_898 dispatcher, class_1297 entity,
                                          class_4604 frustum, double x, double y, double z) {
        // Item entities: distance-drop, clustering and budgeted visibility tests
        if ((entity instanceof class_1542 || entity instanceof class_1303) && AntiFarmLagModule.itemFarm()) {
            // A reused pass makes no new tests or budget draws for items past 4 blocks. Such an
            // item without a stored marker for this pass, or with a false result, counts as not visible.
            if (AntiFarmLagModule.itemPassReused() && entity instanceof EntityVisCache c
                    && entity.method_5649(x, y, z) > 16.0D) {
                // Reused pass: answer from what this pass stored for the item.
                return c.velo$visTime() == -AntiFarmLagModule.itemPassId() && c.velo$visResult();
            }
            // Squared distance from the camera position passed in. 16 is 4 blocks squared and 1600
            // is 40 blocks squared.
            double distSq = entity.method_5649(x, y, z);
            if (distSq > 16.0D) {
                // Items past 40 blocks are never tested and are stored as not visible.
                if (distSq > 1600.0D) {
                    return velo$itemAnswer(entity, false); // dropped past 40 blocks
                }
                // Stack size feeds the cluster weight, so a stack of 64 counts as 64. Other item
                // entities count as 1.
                int count = entity instanceof class_1542 drop ? drop.method_6983().method_7947() : 1;
                // One-element array used as an out-parameter. itemCluster sets it when this item
                // opens a new cluster.
                boolean[] first = {false};
                AntiFarmLagModule.ItemCluster cluster = AntiFarmLagModule.itemCluster(
                        entity.method_23317(), entity.method_23318(), entity.method_23321(), distSq, count, first);
                if (first[0]) {
                    // Only a cluster's first item can take a real test, and only while the
                    // distance-weighted budget allows it.
                    if (AntiFarmLagModule.takeItemBudget(distSq)) {
                        boolean vis = dispatcher.method_3950(entity, frustum, x, y, z);
                        // Records the test result on the cluster.
                        cluster.visible = vis;
                        return velo$itemAnswer(entity, vis);
                    }
                    return velo$itemAnswer(entity, false); // over budget: treated as not seen
                }
                return velo$itemAnswer(entity, false); // not the cluster's first item
            }
        }

        // Turbo fast path for all other entities
        if (!PerformanceBoostModule.turbo || velo$camMoved
                || !(entity instanceof EntityVisCache c)) {
            return dispatcher.method_3950(entity, frustum, x, y, z);
        }

        net.minecraft.class_4184 cam = class_310.method_1551().field_1773.method_19418();
        // fov is always 0 here, so field of view never takes part in the match.
        float xr = cam.method_19329(), yr = cam.method_19330(), fov = 0.0F;
        double ex = entity.method_23317(), ey = entity.method_23318(), ez = entity.method_23321();
        // Uses the frame-start time rather than the current time, so every entity in one frame
        // ages against the same instant.
        long now = velo$frameNanos;
        // Zero means nothing has been stored yet. Item pass markers are negative and never fall in
        // the 5 ms window, since now - last is then large.
        long last = c.velo$visTime();

        // The cached answer is kept for 5 ms at most, and only while camera position and rotation
        // and the entity position all still match.
        if (last != 0 && now - last < 5_000_000L
                && c.velo$visMatches(x, y, z, xr, yr, fov, ex, ey, ez)) {
            return c.velo$visResult();
        }
        boolean fresh = dispatcher.method_3950(entity, frustum, x, y, z);
        // Stores a new answer on every miss, which restarts the 5 ms window.
        c.velo$visStore(now, x, y, z, xr, yr, fov, ex, ey, ez, fresh);
        return fresh;
    }
}
