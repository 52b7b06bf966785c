/*
 * Draws a replacement startup loading screen with a background, an optional pulsing logo, an
 * optional caption and a progress bar. The background is a solid colour, the user's blurred
 * picture, or a blurred, darkened crop of a bundled panorama. Image work runs on a low-priority
 * daemon thread, started by the constructor and again whenever the look settings generation
 * changes; it leaves its results in the volatile PREPARED_* fields. Each frame, render first calls
 * upload, which registers those images as textures and sets the *_READY flags the drawing code
 * checks. safeRender wraps render and sets FAILED on any throwable, which turns active() false for
 * good.
 */
package net.bravovan.velo.client.modules.qol;

import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.title.ScreenLook;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Velo's own loading screen at startup, drawn instead of the Mojang one.
 * Background, logo and caption images are prepared on a background thread
 * and uploaded as textures from the render path. Every render is guarded:
 * a crash hands back to Minecraft's own loading screen.
 */
@Environment(EnvType.CLIENT)
public final class VeloLoadingScreenModule extends AbstractModule {

    private static final class_2960 BACKGROUND = class_2960.method_60655("velo-client", "loading_background");
    private static final class_2960 LOGO = class_2960.method_60655("velo-client", "loading_logo");
    /**
     * The default background takes a band 2048 pixels wide starting at column 1458 of the panorama
     * and shrinks it by 8, giving an image 256 pixels wide.
     */
    private static final int CROP_X = 1458;
    private static final int CROP_W = 2048;
    private static final int SHRINK = 8;
    /**
     * Length of the cover fade in seconds; the logo, caption and bar fade over 0.6 of it, 0.42 s.
     */
    private static final float OUTRO_SECONDS = 0.7f;
    private static final int DARK = 0xFF0B0B10;

    /** Set by the constructor. */
    private static VeloLoadingScreenModule INSTANCE;

    public VeloLoadingScreenModule() {
        super("velo-loading-screen", "Velo Loading Screen", "A clean Velo loading screen at startup instead of the red Mojang one.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        // active() reads INSTANCE; the prepare thread starts at once, so images can already be
        // waiting before the first frame.
        INSTANCE = this;
        startPrepare();
    }

    private static final class_2960 CAPTION = class_2960.method_60655("velo-client", "loading_caption");

    /** The current look settings, together with the generation they were read at. */
    private static volatile ScreenLookSnapshot LOOK = ScreenLookSnapshot.read();

    /**
     * Pairs the look with its generation so that both come from one read.
     */
    @Environment(EnvType.CLIENT)
    private record ScreenLookSnapshot(ScreenLook.Loading look, int generation) {
        /**
         * If reading the settings throws, default Loading values are used with generation -1, the
         * same value PREPARED_GENERATION starts at.
         */
        static ScreenLookSnapshot read() {
            try {
                ScreenLook.Loading l = ScreenLook.loading();
                return new ScreenLookSnapshot(l, ScreenLook.generation());
            } catch (Throwable t) {
                return new ScreenLookSnapshot(new ScreenLook.Loading(), -1);
            }
        }
    }

    /**
     * True from startPrepare until the prepare thread ends, even if prepare throws; render will
     * not start another prepare while it is set.
     */
    private static volatile boolean PREPARING;
    /** The settings generation the prepared images belong to; a different
        current generation re-runs the prepare. */
    private static volatile int PREPARED_GENERATION = -1;

    private static void startPrepare() {
        // Set before the thread starts, so a frame drawn in between does not launch a second
        // prepare.
        PREPARING = true;
        Thread prepare = new Thread(() -> {
            try {
                prepare();
            } finally {
                PREPARING = false;
            }
        }, "Velo loading screen");
        // A daemon thread does not keep the JVM alive on exit.
        prepare.setDaemon(true);
        prepare.setPriority(Thread.MIN_PRIORITY);
        prepare.start();
    }

    /**
     * Whether Velo draws its loading screen: enabled, not failed, and
     * stepping aside when the "rrls" mod is loaded.
     */
    public static boolean active() {
        VeloLoadingScreenModule m = INSTANCE;
        // FAILED is never cleared, so one failed frame hands the screen back for the rest of the
        // session.
        return m != null && m.isEnabled() && !FAILED
                && !FabricLoader.getInstance().isModLoaded("rrls");
    }

    /**
     * The one guarded entry point. if it crashes, Minecraft's own will serve.
     */
    public static boolean safeRender(class_332 context, float progress, float doneFor, IntConsumer screen) {
        try {
            // Reports done when render says the outro is over, or as a backstop 3 seconds after
            // the 0.7 s outro, 3.7 s after loading finished.
            return render(context, progress, doneFor, screen) || doneFor > OUTRO_SECONDS + 3.0f;
        } catch (Throwable t) {
            FAILED = true;
            long now = System.currentTimeMillis();
            // Logs at most once per 5 seconds, so a run of failing frames does not flood the log.
            if (now - LAST_ERROR_LOG > 5000L) {
                LAST_ERROR_LOG = now;
                BravoVan.LOGGER.error("Velo loading screen failed - using Minecraft's own from here", t);
            }
            // After a failure, the screen reports done as soon as loading has finished, skipping
            // the outro.
            return doneFor >= 0.0f;
        }
    }

    private static void prepare() {
        ScreenLookSnapshot snapshot = ScreenLookSnapshot.read();
        LOOK = snapshot;
        // Recorded before any work, so a settings change during this run bumps the generation past
        // it and render starts another prepare once PREPARING clears.
        PREPARED_GENERATION = snapshot.generation();

        ScreenLook.Loading look = snapshot.look();

        // The logo is read only while it is neither waiting nor uploaded; later re-prepares skip
        // it.
        if (!LOGO_READY && PREPARED_LOGO == null) {
            try (InputStream in = VeloLoadingScreenModule.class.getResourceAsStream(
                    "/assets/velo-client/textures/icon/logo.png")) {
                if (in != null) PREPARED_LOGO = class_1011.method_4309(in);
            } catch (Exception | LinkageError e) {
                // logo-less, still classy
            }
        }
        // The caption is rebuilt on every run, so caption text and font changes take effect.
        prepareCaption(look);

        if (look.background.equals("color")) return; // just the solid colour

        // If the user picture is missing or unreadable, this falls through to the default
        // panorama.
        if (look.background.equals("image")
                && prepareCustomBackground(look)) return;

        // The default is skipped only when it is the uploaded texture; after a custom picture it
        // is baked again.
        if (BACKGROUND_READY && !CUSTOM_BACKGROUND) return; // default already baked

        try (InputStream in = VeloLoadingScreenModule.class.getResourceAsStream("/assets/velo-client/textures/gui/title/pano_base.png")) {
            if (in == null) return;
            class_1011 pano = class_1011.method_4309(in);
            int w = CROP_W / SHRINK;
            // For example, a panorama 1024 high gives a 256x128 result.
            int h = pano.method_4323() / SHRINK;
            int[] rgb = new int[w * h * 3]; // downscale to 1/8 by box averaging

            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int sy = 0; sy < SHRINK; sy++) for (int sx = 0; sx < SHRINK; sx++) {
                    // Each output pixel averages an 8x8 block of 64 source pixels, so output x=0
                    // reads columns 1458 to 1465; the column index is clamped to the last one in
                    // case the band runs past the right edge.
                    int argb = pano.method_61940(
                            Math.min(pano.method_4307() - 1, CROP_X + x * SHRINK + sx), y * SHRINK + sy);
                    r += (argb >> 16) & 0xFF;
                    g += (argb >> 8) & 0xFF;
                    b += argb & 0xFF;
                }
                int i = (y * w + x) * 3;
                // Integer division truncates, so a block sum of 12,799 gives 199.
                rgb[i] = r / (SHRINK * SHRINK);
                rgb[i + 1] = g / (SHRINK * SHRINK);
                rgb[i + 2] = b / (SHRINK * SHRINK);
            }
            pano.close();

            // Three box blur passes of radius 5 (an 11-pixel window) approximate a Gaussian blur.
            for (int pass = 0; pass < 3; pass++) rgb = blur(rgb, w, h, 5);

            class_1011 out = new class_1011(w, h, false);
            // darkened to 3/4 while baking
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 3;
                // Each channel is multiplied by 3 and then divided by 4, so 200 becomes 150;
                // render subtracts this 25% from the dim setting.
                out.method_61941(x, y, 0xFF000000
                        | ((rgb[i] * 3 / 4) << 16) | ((rgb[i + 1] * 3 / 4) << 8) | (rgb[i + 2] * 3 / 4));
            }
            // The sizes are written before the volatile PREPARED_BACKGROUND, so a frame that reads
            // the image also sees its matching size.
            PREPARED_BACKGROUND_W = w;
            PREPARED_BACKGROUND_H = h;
            CUSTOM_BACKGROUND = false;
            PREPARED_BACKGROUND = out;
        } catch (Exception | LinkageError e) {
            // no background: the plain dark fill is drawn instead
        }
    }

    /**
     * The chosen photo, scaled down, then blurred - the resize first
     * because blurring a large image in Java is slow.
     */
    private static boolean prepareCustomBackground(ScreenLook.Loading look) {
        Path file = ScreenLook.picture("loading");
        if (file == null) return false;
        try {
            BufferedImage src = ImageIO.read(file.toFile());
            if (src == null) return false;
            // The target width is 480 with blur and 1920 without, and the image is never enlarged;
            // a 3840-wide photo with blur gets k=0.125 and becomes 480 wide.
            double k = Math.min(1.0, (look.blur > 0 ? 480d : 1920d) / src.getWidth());
            int w = Math.max(16, (int) Math.round(src.getWidth() * k));
            int h = Math.max(9, (int) Math.round(src.getHeight() * k));
            // TYPE_INT_RGB drops any alpha in the photo.
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            int[] px = scaled.getRGB(0, 0, w, h, null, 0, w);
            int[] rgb = new int[px.length * 3];
            for (int i = 0; i < px.length; i++) {
                rgb[i * 3] = (px[i] >> 16) & 0xFF;
                rgb[i * 3 + 1] = (px[i] >> 8) & 0xFF;
                rgb[i * 3 + 2] = px[i] & 0xFF;
            }
            // The radius grows with both the blur percent and the width; blur 50 at width 480
            // gives round(0.5*480/40)=6.
            int radius = Math.round(look.blur / 100f * w / 40f);
            if (radius > 0) for (int pass = 0; pass < 3; pass++) rgb = blur(rgb, w, h, radius);

            class_1011 out = new class_1011(w, h, false);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 3;
                out.method_61941(x, y, 0xFF000000
                        | (rgb[i] << 16) | (rgb[i + 1] << 8) | rgb[i + 2]);
            }
            PREPARED_BACKGROUND_W = w;
            PREPARED_BACKGROUND_H = h;
            // CUSTOM_BACKGROUND true makes render apply the full dim, and makes the next default
            // run bake again.
            CUSTOM_BACKGROUND = true;
            PREPARED_BACKGROUND = out;
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /**
     * TrueType out of the jar, rasterised once at a generous fixed size:
     * smooth to every scale on screen without re-rendering text per frame.
     */
    private static void prepareCaption(ScreenLook.Loading look) {
        // A null or blank caption clears the waiting image and sets CAPTION_W to 0, which upload
        // treats as a sign to stop drawing the caption.
        String caption = look.caption == null ? "" : look.caption.strip();
        if (caption.isEmpty()) {
            PREPARED_CAPTION = null;
            CAPTION_W = 0;
            return;
        }
        // Any name not listed uses inter_semibold.ttf.
        String file = switch (look.captionFont) {
            case "Sora" -> "sora_bold.ttf";
            case "Archivo" -> "archivo_semiexp_extrabold.ttf";
            case "Poppins" -> "poppins_regular.ttf";
            case "Space Grotesk" -> "space_grotesk_bold.ttf";
            case "Mono" -> "jetbrains_mono_medium.ttf";
            case "Audiowide" -> "audiowide.ttf";
            default -> "inter_semibold.ttf";
        };
        try (InputStream in = VeloLoadingScreenModule.class.getResourceAsStream("/assets/velo-client/font/" + file)) {
            // If the font resource is missing, the system SansSerif bold at the same size of 64 is
            // used.
            Font font = in != null
                    ? Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(64f)
                    : new Font("SansSerif", Font.BOLD, 64);
            // This scratch 1x1 image only supplies a Graphics2D for measuring the text.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = probe.createGraphics();
            g.setFont(font);
            java.awt.FontMetrics metrics = g.getFontMetrics();
            // Adds 8 pixels of padding on each side and caps the width at 4096, so longer text is
            // cut off at the right.
            int w = Math.min(4096, metrics.stringWidth(caption) + 16);
            // The baseline is drawn at 4+ascent, which leaves 4 pixels above and 4 below.
            int h = metrics.getAscent() + metrics.getDescent() + 8;
            g.dispose();

            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setFont(font);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(caption, 8, 4 + metrics.getAscent());
            g.dispose();

            class_1011 out = new class_1011(w, h, false);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // getRGB returns ARGB, so the antialiased white text keeps its alpha and render
                // tints it with captionColor.
                out.method_61941(x, y, img.getRGB(x, y));
            }
            CAPTION_W = w;
            CAPTION_H = h;
            PREPARED_CAPTION = out;
        } catch (Exception | LinkageError e) {
            PREPARED_CAPTION = null;
        }
    }

    /** Separable box blur over packed RGB triplets, edges clamped. */
    private static int[] blur(int[] src, int w, int h, int radius) {
        // The horizontal pass writes into tmp and the vertical pass into dst, so src is left
        // unchanged.
        int[] tmp = new int[src.length];
        int[] dst = new int[src.length];
        int span = radius * 2 + 1;
        for (int y = 0; y < h; y++) for (int c = 0; c < 3; c++) {
            int sum = 0;
            // Seeds the sum for x=0 with clamped indices, so the left edge repeats the first
            // pixel; with radius 5 that pixel is added 6 times.
            for (int k = -radius; k <= radius; k++) sum += src[(y * w + Math.max(0, Math.min(w - 1, k))) * 3 + c];
            for (int x = 0; x < w; x++) {
                tmp[(y * w + x) * 3 + c] = sum / span;
                // Slides the window by adding the pixel entering at x+radius+1 and dropping the
                // one leaving at x-radius, so each pixel costs the same work whatever the radius.
                sum += src[(y * w + Math.min(w - 1, x + radius + 1)) * 3 + c]
                        - src[(y * w + Math.max(0, x - radius)) * 3 + c];
            }
        }
        for (int x = 0; x < w; x++) for (int c = 0; c < 3; c++) {
            int sum = 0;
            for (int k = -radius; k <= radius; k++) sum += tmp[(Math.max(0, Math.min(h - 1, k)) * w + x) * 3 + c];
            for (int y = 0; y < h; y++) {
                dst[(y * w + x) * 3 + c] = sum / span;
                sum += tmp[(Math.min(h - 1, y + radius + 1) * w + x) * 3 + c]
                        - tmp[(Math.max(0, y - radius) * w + x) * 3 + c];
            }
        }
        return dst;
    }

    /**
     * Handoff slots written by the prepare thread; upload clears the background and caption slots
     * once they are registered, but the logo slot keeps its image.
     */
    private static volatile class_1011 PREPARED_BACKGROUND;
    private static volatile class_1011 PREPARED_LOGO;
    private static volatile class_1011 PREPARED_CAPTION;
    private static int CAPTION_W;
    private static int CAPTION_H;
    private static boolean CAPTION_READY;
    private static int PREPARED_BACKGROUND_W;
    private static int PREPARED_BACKGROUND_H;
    private static boolean BACKGROUND_READY;
    private static boolean LOGO_READY;
    /**
     * The bar's shown fill, kept between frames so it eases toward the real progress.
     */
    private static float SHOWN_PROGRESS;
    private static volatile boolean FAILED;
    private static long LAST_ERROR_LOG;

    /** True when the prepared background is the user's own picture. */
    private static volatile boolean CUSTOM_BACKGROUND;

    /** Hands freshly prepared images to the texture manager; called from the render path. */
    private static void upload() {
        class_1060 textures = class_310.method_1551().method_1531();
        class_1011 background = PREPARED_BACKGROUND;
        if (background != null) {
            // Cleared before registering, so each prepared image is registered only once.
            PREPARED_BACKGROUND = null;
            textures.method_4616(BACKGROUND, new class_1043(() -> "velo loading background", background));
            BACKGROUND_READY = true;
        }
        class_1011 caption = PREPARED_CAPTION;
        if (caption != null) {
            PREPARED_CAPTION = null;
            textures.method_4616(CAPTION, new class_1043(() -> "velo loading caption", caption));
            CAPTION_READY = true;
        } else if (CAPTION_W == 0) {
            CAPTION_READY = false;
        }
        if (!LOGO_READY && PREPARED_LOGO != null) {
            textures.method_4616(LOGO, new class_1043(() -> "velo loading logo", PREPARED_LOGO));
            LOGO_READY = true;
        }
    }

    /** smooth out */
    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Cubic ease-out: t=0.5 gives 1-0.125=0.875, so the motion is fast at first and then
        // slows.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * One frame. doneFor < 0 while still loading; otherwise seconds since
     * completion (the outro). screen receives a value that falls to 0 over
     * the outro; returning true means the outro is over.
     */
    public static boolean render(class_332 context, float progress, float doneFor, IntConsumer screen) {

        try {
            // Upload failures are ignored, so the frame still draws with whatever textures are
            // ready.
            upload();
        } catch (Exception | LinkageError ignored) {
        }

        int width = context.method_51421();
        int height = context.method_51443();
        float outro = doneFor < 0f ? 0f : ease(doneFor / OUTRO_SECONDS);

        // screen gets a value that falls from 28 to 0; an outro of 0.5 gives 14.
        if (outro > 0f) screen.accept(Math.round((1f - outro) * 28));
        // Starts a new prepare when the settings generation has moved since the last one and none
        // is running.
        if (!PREPARING && ScreenLook.generation() != PREPARED_GENERATION) {
            startPrepare();
        }
        ScreenLook.Loading look = LOOK.look();
        int coverAlpha = Math.round((1f - outro) * 255);
        if (coverAlpha > 0) {
            if (look.background.equals("color")) {
                context.method_25294(0, 0, width, height, coverAlpha << 24 | (look.color & 0xFFFFFF));
            } else if (BACKGROUND_READY) {
                // Scales to cover the screen and centres the overflow; 256x128 on 1920x1080 gives
                // scale max(7.5, 8.4375), drawn 2160x1080 at x=-120.
                float scale = Math.max(width / (float) PREPARED_BACKGROUND_W, height / (float) PREPARED_BACKGROUND_H);
                int drawW = Math.round(PREPARED_BACKGROUND_W * scale);
                int drawH = Math.round(PREPARED_BACKGROUND_H * scale);
                context.method_25293(class_10799.field_56883, BACKGROUND,
                        (width - drawW) / 2, (height - drawH) / 2, 0f, 0f, drawW, drawH,
                        PREPARED_BACKGROUND_W, PREPARED_BACKGROUND_H,
                        PREPARED_BACKGROUND_W, PREPARED_BACKGROUND_H, coverAlpha << 24 | 0xFFFFFF);
            } else {
                context.method_25294(0, 0, width, height, coverAlpha << 24 | 0x0B0B10);
            }
            // Dim percent times 2.4 gives the overlay alpha, so 100 gives 240; over the default
            // image only the amount beyond 25 applies, so dim 40 adds alpha 36, faded with the
            // cover.
            int dim = look.dim - 25; // the default picture is already darkened by 25%
            if (CUSTOM_BACKGROUND || look.background.equals("color") ? look.dim > 0 : dim > 0) {
                int d = CUSTOM_BACKGROUND || look.background.equals("color") ? look.dim : dim;
                context.method_25294(0, 0, width, height, (Math.round(d * 2.4f * coverAlpha / 255f) << 24));
            }
        }

        // the bar: eased, and pulled to full once loading is done
        SHOWN_PROGRESS += (Math.max(SHOWN_PROGRESS, progress) - SHOWN_PROGRESS) * 0.12f;
        // The target is max(shown, progress), so the bar never moves back; it closes 12% of the
        // gap per frame, and once loading is done it is also pulled 35% of the way to full.
        if (doneFor >= 0f) SHOWN_PROGRESS += (1f - SHOWN_PROGRESS) * 0.35f;

        // The foreground fades over 0.42 s, so it is gone before the cover.
        float out = doneFor < 0f ? 0f : ease(doneFor / (OUTRO_SECONDS * 0.6f));
        int alpha = Math.round((1f - out) * 255);
        // Once alpha is 2 or less, nothing more is drawn and only completion of the outro is
        // reported.
        if (alpha <= 2) return doneFor >= OUTRO_SECONDS; // logo, caption and bar have faded out

        // The foreground drifts down by up to 10 pixels as it fades.
        int drift = Math.round(out * 10);

        // height/5 clamped to 40..110, then scaled by logoSize; height 1080 gives 216, clamped to
        // 110.
        int size = Math.round(Math.max(40, Math.min(110, height / 5)) * look.logoSize);
        int cy = height / 2 - size / 3 + drift;
        // Without a logo, the caption and bar sit at mid-height.
        if (!look.logo) { size = 0; cy = height / 2 + drift; }

        if (LOGO_READY && look.logo) {
            // While loading, the logo pulses between 0.88 and 1.0 of its size with a period of
            // about 2.5 s (2π times 0.4 s).
            float pulse = doneFor < 0f ? 0.94f + 0.06f * (float) Math.sin(System.nanoTime() / 400_000_000d) : 1f;
            int s = Math.round(size * pulse);
            context.method_25293(class_10799.field_56883, LOGO,
                    width / 2 - s / 2, cy - s / 2, 0f, 0f, s, s, 500, 500, 500, 500,
                    alpha << 24 | 0xFFFFFF);
        }

        // The bar is width/4 clamped to 120..220, centred, and placed 18 pixels below the logo.
        int barW = Math.max(120, Math.min(220, width / 4));
        int barX = width / 2 - barW / 2;
        int barY = cy + size / 2 + 18;
        int captionBottom = barY - 6;
        if (CAPTION_READY && CAPTION_W > 0) {
            // The drawn height comes to about 16.8 pixels times captionSize; captionSize 1 with
            // CAPTION_H 90 gives k≈0.187 and dh=17.
            float k = 12f * look.captionSize / CAPTION_H * 1.4f;
            int dw = Math.round(CAPTION_W * k);
            int dh = Math.round(CAPTION_H * k);
            int capY = cy + size / 2 + 8;
            context.method_25293(class_10799.field_56883, CAPTION,
                    width / 2 - dw / 2, capY, 0f, 0f, dw, dh, CAPTION_W, CAPTION_H, CAPTION_W, CAPTION_H,
                    alpha << 24 | (look.captionColor & 0xffffff));
            captionBottom = capY + dh;
            // If the caption reaches past the default bar position, the bar is pushed below it
            // with an 8-pixel gap.
            barY = Math.max(barY, captionBottom + 8);
        }
        int barRgb = look.barColor & 0xffffff;
        // "thick" gives 4 pixels and any other value 2; "hidden" skips the bar entirely.
        int thick = look.bar.equals("thick") ? 4 : 2;
        if (!look.bar.equals("hidden")) {
            // The track is drawn at 48/255 of the current alpha, and the fill's faint surround,
            // one pixel taller at top and bottom, at 40/255.
            context.method_25294(barX, barY, barX + barW, barY + thick, (alpha * 48 / 255) << 24 | barRgb);
            int filled = Math.round(barW * Math.max(0f, Math.min(1f, SHOWN_PROGRESS)));
            if (filled > 0) {
                context.method_25294(barX, barY - 1, barX + filled, barY + thick + 1, (alpha * 40 / 255) << 24 | barRgb);
                context.method_25294(barX, barY, barX + filled, barY + thick, (alpha << 24) | barRgb);
            }
        }
        // The outro ends once doneFor reaches 0.7 s; safeRender adds the backstop.
        return doneFor >= OUTRO_SECONDS;
    }
}
