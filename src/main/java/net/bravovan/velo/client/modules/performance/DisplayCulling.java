package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_238;
import net.minecraft.class_4590;
import net.minecraft.class_4604;
import net.minecraft.class_8113;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.mixin.HologramAccessor;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Client-side frustum culling of display entities.
 *
 * <p>Conservative by construction: the bound is the largest distance any of the display's
 * 8 corners reaches from its origin, plus a half-block - if that sphere is on screen, the
 * entity draws and this does nothing. The verdict rides the turbo switch, and
 * {@code -Dvelo.displayCull=false} turns it off.
 */
@Environment(EnvType.CLIENT)
public final class DisplayCulling {
    public static final boolean ON = !"false".equals(System.getProperty("velo.displayCull"));

    private DisplayCulling() {}

    public static int tested, culled;
    private static final boolean PROFILE = Boolean.getBoolean("velo.renderProfile");

    private static final Vector3f CORNER = new Vector3f();

    /** False only when the display provably has no pixel on screen. */
    public static boolean visible(class_8113 display, class_4604 frustum) {
        if (!ON || !PerformanceBoostModule.turbo) return true;
        class_8113.class_8229 data = display.method_49777();
        // No render state yet: draw.
        if (data == null) return true;

        // The display's corners, in its own local units - the same numbers the matrices
        // below are built from. Text sizes are scaled from layout units to blocks with a
        // 1.5x margin.
        float lo, hi, minY, maxY, depth;
        if (display instanceof class_8113.class_8115) {
            // The two fixed display types use generous local bounds instead of measuring their
            // content.
            lo = -1f; hi = 2f; minY = -1f; maxY = 2f; depth = 0f;
        } else if (display instanceof class_8113.class_8122) {
            lo = -6f; hi = 6f; minY = -6f; maxY = 6f; depth = 0f;
        } else if (display instanceof HologramAccessor holo) {
            class_8113.class_8123.class_8125 layout = holo.velo$layout();
            if (layout == null) return true;
            // For example, text 80 units wide gives (40 + 4) × 0.025 × 1.5 = 1.65 blocks of
            // half-width.
            float halfW = (layout.comp_1248() / 2f + 4f) * 0.025f * 1.5f;
            float halfH = (layout.comp_1247().size() * 10f + 4f) * 0.025f * 1.5f;
            lo = -halfW; hi = halfW; minY = -halfH; maxY = halfH; depth = 0.5f;
        } else {
            return true;
        }

        // Reach is taken at both ends of the interpolation, 0 and 1, so the bound covers the
        // transformation anywhere in between.
        float radius = Math.max(reach(data.comp_1328().method_48888(0f), lo, hi, minY, maxY, depth),
            reach(data.comp_1328().method_48888(1f), lo, hi, minY, maxY, depth)) + 0.5f;
        // An infinite or very large bound means the sphere cannot be trusted, so the display is
        // drawn.
        if (!Float.isFinite(radius) || radius > 512f) return true;

        if (PROFILE) {
            tested++;
            // One status line every 262,144 tests.
            if (tested % 262_144 == 0) {
                BravoVan.LOGGER.info("Velo display culling: {} of the last {} untested displays skipped",
                    culled, 262_144);
                culled = 0;
            }
        }

        double x = display.method_23317();
        double y = display.method_23318();
        double z = display.method_23321();
        // The cube encloses the bounding sphere, so testing it never culls anything the sphere
        // would keep.
        net.minecraft.class_238 box = new net.minecraft.class_238(
            x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        if (!frustum.method_23093(box)
            || (SODIUM && !SodiumVisibility.boxVisible(box.field_1323, box.field_1322, box.field_1321, box.field_1320, box.field_1325, box.field_1324))) {
            // This counter also rises when profiling is off; it is reset only by the profiling
            // branch.
            culled++;
            return false;
        }
        return true;
    }

    // With Sodium present, boxes that pass the vanilla frustum also go through its visibility test.
    private static final boolean SODIUM = net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium");

    /** The farthest any transformed corner reaches from the origin; infinite without a transformation. */
    private static float reach(class_4590 pose, float lo, float hi, float minY, float maxY, float depth) {
        // Returning infinity makes the radius check above fall through to drawing.
        if (pose == null) return Float.POSITIVE_INFINITY;
        Matrix4fc m = pose.method_22936();
        float r = 0f;
        for (int i = 0; i < 8; i++) {
            CORNER.set((i & 1) == 0 ? lo : hi,
                (i & 2) == 0 ? minY : maxY,
                (i & 4) == 0 ? Math.min(lo, -depth) : Math.max(hi, depth));
            // CORNER is a shared scratch vector, so this must run on one thread only.
            m.transformPosition(CORNER);
            r = Math.max(r, CORNER.length());
        }
        return r;
    }
}
