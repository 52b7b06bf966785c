package net.bravovan.velo.client.gui.glass;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1044;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.window.DenseGui;
import net.bravovan.velo.client.util.ClientCompat;

/** Two full-screen snapshots of the main framebuffer: {@link #ID} sharp,
 *  drawn outside panels, and {@link #BLURRED_ID} blurred, drawn inside
 *  panel silhouettes. Disabled when VulkanMod is loaded. */
@Environment(EnvType.CLIENT)
public final class SharpFrame {
    private static final class_2960 ID =
            class_2960.method_60655("velo-client", "glass/sharp_frame");

    private static boolean wanted;

    /** Set when the next {@link #captureBlurred} should copy the frame. */
    private static boolean wantedBlurred;

    private static final class_2960 BLURRED_ID =
            class_2960.method_60655("velo-client", "glass/blurred_frame");

    private static int texW;
    private static int texH;
    /** Snapshots are not used when VulkanMod is loaded. */
    private static final boolean VULKANMOD =
            FabricLoader.getInstance().isModLoaded("vulkanmod");
    @Environment(EnvType.CLIENT)
    private static final class Tex extends class_1044 {
        Tex(GpuTexture texture) {
            // Texture, view and linear sampler are set together; the view is made from the same
            // texture so they match.
            this.field_56974 = texture;
            this.field_60597 = RenderSystem.getDevice().createTextureView(texture);
            this.field_63613 = RenderSystem.getSamplerCache()
                    .method_75294(FilterMode.LINEAR);
        }
        GpuTexture gpu() {
            return this.field_56974;
        }
    }

    private static Object tex;
    private static Object blurredTex;

    private SharpFrame() {}

    static GpuTexture main() {
        return class_310.method_1551().method_1522().method_30277();
    }

    /** Allocates/refreshes both snapshot textures and schedules a sharp capture. */
    public static boolean prepare() {
        // Under VulkanMod no textures are made; callers must take false as "no snapshot".
        if (VULKANMOD) return false;
        try {
            GpuTexture main = main();
            if (main == null) return false;
            int w = main.getWidth(0);
            int h = main.getHeight(0);
            // Both textures are rebuilt together on resize, so the sharp and blurred snapshots
            // always share texW/texH.
            if (tex == null || w != texW || h != texH) {
                GpuTexture gpu = RenderSystem.getDevice().createTexture(
                        () -> "Velo glass sharp frame",
                        GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                        main.getFormat(), w, h, 1, 1);
                Tex made = new Tex(gpu);
                // Registering under the same id each time replaces the previous texture for that
                // id.
                class_310.method_1551().method_1531().method_4616(ID, made);
                tex = made;
                GpuTexture bg = RenderSystem.getDevice().createTexture(
                        () -> "Velo glass blurred frame",
                        GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                        main.getFormat(), w, h, 1, 1);
                Tex mb = new Tex(bg);
                class_310.method_1551().method_1531().method_4616(BLURRED_ID, mb);
                blurredTex = mb;
                texW = w;
                texH = h;
            }
            wanted = true;
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Like {@link #prepare}, and also schedules a blurred capture.
     *  Returns whether the snapshots will be taken. */
    public static boolean prepareBoth() {
        // The blurred capture is only scheduled when prepare succeeded, so the textures exist.
        if (!prepare()) return false;
        wantedBlurred = true;
        return true;
    }

    /** Copies the current frame into the blurred snapshot when one was requested. */
    public static void captureBlurred() {
        if (wantedBlurred && blurredTex != null) {
            // The flag is cleared first, so a size mismatch drops the request instead of retrying
            // every frame.
            wantedBlurred = false;
            GpuTexture main = main();
            // A resize since prepare would make the copy overrun the snapshot, so it is skipped.
            if (main == null || main.getWidth(0) != texW || main.getHeight(0) != texH) {
                return;
            }
            RenderSystem.getDevice().createCommandEncoder()
                    .copyTextureToTexture(main, ((Tex) blurredTex).gpu(), 0, 0, 0, 0, 0, texW, texH);
        }
    }

    /** Copies the current frame into the sharp snapshot when one was requested. */
    public static void capture() {
        if (wanted && tex != null) {
            wanted = false;
            GpuTexture main = main();
            if (main == null || main.getWidth(0) != texW || main.getHeight(0) != texH) {
                return;
            }
            RenderSystem.getDevice().createCommandEncoder()
                    .copyTextureToTexture(main, ((Tex) tex).gpu(), 0, 0, 0, 0, 0, texW, texH);
        }
    }

    /** Draws the sharp full-size snapshot everywhere except the panel rect. */
    public static void drawOutside(class_332 context, int screenW, int screenH,
                                   int px, int py, int pw, int ph) {
        drawOutside(context, screenW, screenH, px, py, pw, ph, 0);
    }

    /** {@link #drawOutside} with rounded-corner masking for the panel
     *  silhouette, so the snapshot follows the window's corners instead
     *  of showing a square cut-out. */
    public static void drawOutside(class_332 context, int screenW, int screenH,
                                   int px, int py, int pw, int ph, int radius) {
        // texW 0 means prepare never succeeded, so there is nothing to draw.
        if (texW == 0 || screenW <= 0 || screenH <= 0) return;

        // Fill the panel's corner cut-outs with the sharp snapshot.
        corners(context, ID, screenW, screenH, px, py, pw, ph, radius);

        // Panel edges are clamped to the screen, and cr/cb are kept no smaller than cx/cy, so
        // strip sizes never go negative.
        int cx = Math.max(0, Math.min(screenW, px));
        int cy = Math.max(0, Math.min(screenH, py));
        int cr = Math.max(cx, Math.min(screenW, cx + pw));
        int cb = Math.max(cy, Math.min(screenH, cy + ph));
        strip(context, screenW, screenH, 0, 0, screenW, cy); // top
        strip(context, screenW, screenH, 0, cb, screenW, screenH - cb); // bottom
        strip(context, screenW, screenH, 0, cy, cx, cb - cy); // left
        strip(context, screenW, screenH, cr, cy, screenW - cr, cb - cy); // right
    }

    /** Throttles the blurred snapshot refresh to at most 60 per second
     *  once a snapshot exists. */
    @Environment(EnvType.CLIENT)
    public static final class Pacer {
        private long last;

        /** True when a within-frame blur should run this frame. Always
         *  runs while no snapshot exists yet or when {@code force} is set. */
        public boolean blurNow(boolean force) {
            long now = System.nanoTime();
            // 1/60 s is about 16.7 ms between blurs once a snapshot exists.
            if (!force && hasBlurred() && now - last < 1_000_000_000L / 60) {
                return false;
            }
            last = now;
            return true;
        }
    }

    /** Whether a blurred snapshot texture exists. */
    public static boolean hasBlurred() {
        return !VULKANMOD && blurredTex != null && texW > 0;
    }

    /** Draws the blurred snapshot inside a (possibly rounded) panel
     *  silhouette, in 2px rows through the corner radius. */
    public static void drawBlurredInside(class_332 context, int screenW, int screenH,
                                         int px, int py, int pw, int ph, int radius) {
        if (!hasBlurred() || screenW <= 0 || screenH <= 0 || pw <= 0 || ph <= 0) {
            return;
        }
        // The radius is capped at half the shorter side, so the top and bottom corner bands never
        // overlap.
        int r = Math.min(radius, Math.min(pw, ph) / 2);
        for (int row = 0; row < r; row += 2) {
            // Rows step by 2 px, and the last row may be 1 px when r is odd.
            int h = Math.min(2, r - row);
            // The indent is measured at the row's vertical centre; e.g. r=10, row 0 gives dy 9 and
            // indent round(10-sqrt(19)) = 6.
            double dy = r - row - h / 2.0;
            int indent = (int) Math.round(r
                    - Math.sqrt(Math.max(0, (double) r * r - dy * dy)));
            strip(context, BLURRED_ID, screenW, screenH, px + indent, py + row, pw - 2 * indent, h);
            strip(context, BLURRED_ID, screenW, screenH, px + indent, py + ph - row - h, pw - 2 * indent, h);
        }
        // The middle band covers the full width between the two corner bands; ph - 2r is never
        // negative because of the cap above.
        strip(context, BLURRED_ID, screenW, screenH, px, py + r, pw, ph - 2 * r);
    }

    /** Starts a new layer, then applies the in-frame blur. */
    public static void blurHere(class_332 context) {
        newLayer(context);
        context.method_71278();
    }

    /** Starts a new GUI layer. */
    public static void newLayer(class_332 context) {
        context.method_71048();
    }

    /** Draws the sharp snapshot over the whole screen and the blurred one
     *  inside each rect {x, y, w, h}; an optional fifth element is the
     *  rect's corner radius. */
    public static void drawSharpExcept(class_332 context, int screenW, int screenH,
                                       List<int[]> holes) {
        if (texW == 0 || screenW <= 0 || screenH <= 0) return;
        strip(context, ID, screenW, screenH, 0, 0, screenW, screenH);
        // Holes are clamped to the screen before drawing; a hole fully off screen gives a
        // non-positive size and strip skips it.
        for (int[] h : holes) {
            int x = Math.max(0, h[0]);
            int y = Math.max(0, h[1]);
            int r = Math.min(screenW, h[0] + h[2]);
            int b = Math.min(screenH, h[1] + h[3]);
            strip(context, BLURRED_ID, screenW, screenH, x, y, r - x, b - y);
            if (h.length > 4) {
                // Unclamped coordinates are passed, so the rounding follows the true rect even
                // when it is partly off screen.
                corners(context, ID, screenW, screenH,
                        h[0], h[1], h[2], h[3], h[4]);
            }
        }
    }

    /** Draws the given texture over the four corner areas outside a
     *  rounded silhouette, one 1px row at a time. */
    private static void corners(class_332 context, class_2960 tex, int screenW, int screenH,
                                int px, int py, int pw, int ph, int radius) {
        int r = Math.min(radius, Math.min(pw, ph) / 2);
        for (int row = 0; row < r; row++) {
            // Sampled at the pixel-row centre; e.g. r=4, row 0 gives dy 3.5 and indent
            // round(4-sqrt(3.75)) = 2.
            double dy = r - row - 0.5;
            int indent = (int) Math.round(r
                    - Math.sqrt(Math.max(0, (double) r * r - dy * dy)));
            // Rows with no indent need nothing outside the silhouette.
            if (indent <= 0) continue;
            strip(context, tex, screenW, screenH, px, py + row, indent, 1);
            strip(context, tex, screenW, screenH, px + pw - indent, py + row, indent, 1);
            strip(context, tex, screenW, screenH, px, py + ph - 1 - row, indent, 1);
            strip(context, tex, screenW, screenH, px + pw - indent, py + ph - 1 - row, indent, 1);
        }
    }

    private static RenderPipeline opaque() {
        return class_10799.field_56887;
    }

    /** Draws one strip of the sharp snapshot at GUI-pixel rect [gx,gy,gw,gh]. */
    private static void strip(class_332 context, int screenW, int screenH,
                              int gx, int gy, int gw, int gh) {
        strip(context, ID, screenW, screenH, gx, gy, gw, gh);
    }

    /** Draws one strip of a snapshot at GUI-pixel rect [gx,gy,gw,gh]. The
     *  GUI scale is used as the texel ratio when the texture matches the
     *  scaled screen size, otherwise the exact texture/screen ratio; the
     *  texture is sampled flipped vertically. */
    private static void strip(class_332 context, class_2960 tex, int screenW, int screenH,
                              int gx, int gy, int gw, int gh) {
        if (gw <= 0 || gh <= 0) return;
        float gs = DenseGui.active()
                ? (float) DenseGui.effectiveScale() : ClientCompat.guiScale();
        // The texture counts as matching when it lies within one screen unit of screenW*gs, which
        // absorbs rounding of the scaled size; e.g. screen 427, scale 3, tex 1280 matches.
        boolean upX = texW > (screenW - 1) * gs && texW <= screenW * gs;
        boolean upY = texH > (screenH - 1) * gs && texH <= screenH * gs;
        float sx = upX ? gs : (float) texW / screenW;
        float sy = upY ? gs : (float) texH / screenH;
        int rectW = Math.round(gw * sx);
        int rectH = Math.round(gh * sy);
        // The V origin starts at texH and the height is negative, which flips the image, since the
        // framebuffer is stored bottom-up.
        context.method_25293(opaque(), tex, gx, gy, gx * sx, texH - gy * sy,
                gw, gh, rectW, -rectH, texW, texH, 0xFFFFFFFF);
    }
}
