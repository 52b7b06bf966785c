/*
 * Draws a 4096x2048 panorama as the sky, either over the sky with blending or in its place, and
 * imports pictures into a skyboxes folder as new panoramas. At the start of each main level render
 * the START_MAIN hook calls applyMode. applyMode starts a background decode whenever the sky or
 * star amount changes, uploads any finished pixels, and packs camera and lighting values into a
 * 12x1 parameter texture. It then either runs the effect pass at once or sets farReady so that
 * drawFar paints at BEFORE_TRANSLUCENT; afterLevel covers frames where neither happened. The
 * static fields are shared by every instance, and pending and loadedSky are written by worker
 * threads and read on the render thread.
 */
package net.bravovan.velo.client.modules.rendering;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_10799;
import net.minecraft.class_12136;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_9920;
import net.minecraft.class_9960;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.SkyboxPickerScreen;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Replaces the sky with a panorama: bundled skies plus any picture the player imports
 * (as a full 2:1 panorama or a 4:3 cube-map cross).
 */
@Environment(EnvType.CLIENT)
public final class SkyboxModule extends AbstractModule implements Configurable {

    /**
     * Effect id used for the blended pass; DIRECT below is loaded instead when the sky is fully
     * opaque and the far-plane draw is not used.
     */
    private static final class_2960 EFFECT = class_2960.method_60655("velo-client", "skybox");
    /** Direct-write variant: replaces the sky. */
    private static final class_2960 DIRECT = class_2960.method_60655("velo-client", "skybox_direct");
    /**
     * The panorama texture is registered under this id on first use, and drawFar looks it up again
     * by the same id.
     */
    private static final class_2960 SKY_ID =
            class_2960.method_60655("velo-client", "textures/effect/skybox.png");
    /**
     * A 12x1 texture that carries the shader's parameters, two 16-bit values per pixel, rewritten
     * by uploadParams on every frame that draws.
     */
    private static final class_2960 PARAMS_ID =
            class_2960.method_60655("velo-client", "textures/effect/skybox_params.png");

    /**
     * 2:1 equirectangular size. decode, bakeStars, toArgb and toPanorama all assume exactly W x H
     * pixels, 8,388,608 ints.
     */
    private static final int W = 4096;
    private static final int H = 2048;

    /** Bundled skies: display name to resource file name. */
    private static final java.util.Map<String, String> PRESETS = new java.util.LinkedHashMap<>();
    /** How many baked stars each bundled sky gets; skies not listed get none. */
    private static final java.util.Map<String, Double> STARS = new java.util.HashMap<>();
    static {
        // Insertion order is kept, so these names head the option list in configFields and the
        // picker in this order.
        PRESETS.put("Starry Night", "starry_night");
        PRESETS.put("Deep Space", "deep_space");
        PRESETS.put("Velo Nebula", "velo_nebula");
        PRESETS.put("Aurora", "aurora");
        PRESETS.put("Crimson Dusk", "crimson_dusk");
        PRESETS.put("Sunset Glow", "sunset_glow");
        PRESETS.put("Cotton Candy", "cotton_candy");
        PRESETS.put("Pastel Day", "pastel_day");

        // Keyed by resource file name, not display name. pastel_day has no entry and imported
        // skies have no preset, so starAmount gives 0 for both.
        STARS.put("starry_night", 1.0);
        STARS.put("deep_space", 1.0);
        STARS.put("velo_nebula", 0.8);
        STARS.put("aurora", 0.85);
        STARS.put("crimson_dusk", 0.55);
        STARS.put("sunset_glow", 0.2);
        STARS.put("cotton_candy", 0.25);
    }

    private static final class_9920 POOL = new class_9920(3);

    /**
     * Set by the constructor and read by the static render hooks; the hooks do nothing while it is
     * null.
     */
    private static SkyboxModule instance;
    private static class_279 chain;
    private static class_1043 skyTexture;
    private static class_1043 paramsTexture;
    /** A failed render disables the module for the session instead of crashing the render loop. */
    private static volatile boolean broken;
    /** Panorama awaiting upload. Decoded/scaled (and star-baked) OFF the render thread so a
     * picture never hitches the frame it's applied. */
    private static volatile int[] pending;
    /**
     * Key of the last requested decode, in the form "sky|starAmount". A worker publishes its
     * pixels only while this still matches its own key.
     */
    private static volatile String loadedSky;

    /**
     * Display name of a preset or base file name of an imported PNG; decode resolves it in that
     * order.
     */
    private String sky = "Starry Night";
    private double opacity = 1.0;
    private double rotation = 0.0;
    /**
     * Degrees per minute, added on top of the fixed rotation in uploadParams.
     */
    private double spin = 0.0;
    private boolean keepSunMoon = true;
    private boolean darkerAtNight = true;
    /**
     * When set, applyMode returns early unless VeloShadersModule.dimension() is 0, and replacesSky
     * reports false.
     */
    private boolean overworldOnly = true;
    private double brightness = 1.0;
    private double stars = 1.0;

    /**
     * Registering hooks here means every construction adds another pair of listeners, each reading
     * the shared instance field.
     */
    public SkyboxModule() {
        super("custom-skybox", "Custom Skybox",
                "Replace the sky with a panorama: built-in presets or any picture you import. "
                        + "Terrain, clouds and water stay in front.",
                ModuleCategory.RENDERING, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        // Draw the sky early, at the start of the main level render.
        WorldRenderEvents.START_MAIN.register(ctx -> {
            // Marks that the early hook ran, so afterLevel skips its own fallback pass this frame.
            earlyRan = true;
            // Opacity is treated as full at 0.999 and above, so a slider value of 1.0 picks either
            // the far-plane mode or the direct mode.
            if (instance != null && instance.isEnabled() && !broken) {
                // A fully opaque sky takes the far-plane draw where it is available, otherwise
                // the direct write; anything less uses the blended effect pass.
                if (instance.opacity >= 0.999 && farCapable()) {
                    instance.applyMode(MODE_FAR);
                } else {
                    instance.apply(instance.opacity >= 0.999);
                }
            }
        });
        // The pending far-plane sky is drawn here, once the camera is set.
        WorldRenderEvents.BEFORE_TRANSLUCENT.register(ctx -> drawFar());
    }

    /**
     * True only when this module draws the entire sky this frame: fully opaque, and in the
     * Overworld unless Overworld Only is off.
     */
    public static boolean replacesSky() {
        // Uses the same 0.999 opacity threshold as the START_MAIN hook, so callers agree with the
        // mode that hook chooses.
        SkyboxModule m = instance;
        return m != null && m.isEnabled() && !broken && m.opacity >= 0.999
                && (!m.overworldOnly || VeloShadersModule.dimension() == 0);
    }

    /** Set when the START_MAIN hook ran this frame. */
    private static boolean earlyRan;
    /** Called after the level render: runs the effect pass when the early hook didn't run, or
     * when a far-plane draw was left pending. */
    public static void afterLevel() {
        // A far draw still pending here means drawFar never consumed it, so the blended effect
        // pass runs in its place; both flags are cleared for the next frame.
        if (farReady) { farReady = false; earlyRan = false; applyIfActive(); return; }
        if (earlyRan) { earlyRan = false; return; }
        applyIfActive();
    }

    /** Render modes for applyMode. */
    private static final int MODE_EFFECT = 0;
    /**
     * MODE_FAR does no drawing inside applyMode; it only sets farReady after the textures are up
     * to date.
     */
    private static final int MODE_DIRECT = 1;
    private static final int MODE_FAR = 2;
    /** Whether the far-plane path has been logged yet. */
    private static boolean farLogged;

    /** Cached GL_ARB_clip_control probe. */
    private static Boolean clipControl;
    /**
     * Built lazily on the first far draw and kept for the session.
     */
    private static RenderPipeline farPipeline;

    /**
     * Always true; nothing in this class makes the module unsupported.
     */
    public static boolean supported() { return true; }

    /** Sun angle in radians, from the time of day. */
    private static double sunAngle() {
        // With no level loaded, the angle is 0.
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null) return 0.0;
        double d = class_3532.method_15385((double) c.field_1687.method_8532() / 24000.0 - 0.25);
        // e eases the day fraction along a cosine curve; the angle is the mean of 2d and e, scaled
        // by 2π. For example, d = 0.5 gives e = 0.5 and an angle of (1 + 0.5) / 3 * 2π = π.
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (d * 2.0 + e) / 3.0 * Math.PI * 2.0;
    }

    /** Moon phase 0..7 from the day count. */
    private static int moonPhase() {
        // One phase per 24000-tick day, cycling through 8 phases. At time 50000 the day count is
        // 2, so the phase is 2; floorMod keeps negative times in the range 0..7.
        class_310 c = class_310.method_1551();
        return c.field_1687 == null ? 0
                : (int) Math.floorMod(c.field_1687.method_8532() / 24000L, 8L);
    }

    /** Runs the effect pass if the module is on and working. */
    public static void applyIfActive() {
        // Fallback entry point used by afterLevel and drawFar; it always takes the blended effect
        // mode.
        SkyboxModule m = instance;
        if (m == null || !m.isEnabled() || broken) return;
        m.apply(false);
    }

    /** Blended effect pass, or the direct write that replaces the sky. */
    private void apply(boolean direct) {
        applyMode(direct ? MODE_DIRECT : MODE_EFFECT);
    }

    /** Far-plane draw waiting for BEFORE_TRANSLUCENT. */
    private static boolean farReady;

    /**
     * Runs on the render thread. Order matters: start any decode, upload finished pixels, write
     * parameters, then draw or defer. Any throwable sets broken, which stops all later hooks.
     */
    private void applyMode(int mode) {
        boolean direct = mode == MODE_DIRECT;
        class_310 client = class_310.method_1551();
        // No player or level means there is no camera or time of day to build parameters from.
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (overworldOnly && VeloShadersModule.dimension() != 0) return;
        try {
            // Folding the star amount into the key means moving the Stars slider re-decodes and
            // re-bakes the panorama, not just the sky choice.
            double starsNow = starAmount() * stars;
            String key = sky + "|" + starsNow;
            if (!key.equals(loadedSky)) {
                loadedSky = key;
                String name = sky;
                // Each change spawns its own virtual thread. Older ones still run to completion,
                // but the key check drops their result.
                Thread.ofVirtual().start(() -> {
                    int[] argb = decode(name);
                    if (argb != null && starsNow > 0) bakeStars(argb, starsNow);
                    if (argb != null) {
                        // Bake the channel swap here too so the render thread never touches
                        // 8M pixels (one bulk IntBuffer.put instead of a getter/setter loop).
                        for (int i = 0; i < argb.length; i++) {
                            int c = argb[i];
                            // Swaps the red and blue bytes, leaving alpha and green: 0xFF112233
                            // becomes 0xFF332211.
                            argb[i] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
                        }
                        // Published only once fully baked, and only while still the asked-for
                        // sky: a decode overtaken by a newer change is dropped. A failed decode
                        // leaves pending unchanged, so the old panorama stays in place.
                        if (key.equals(loadedSky)) pending = argb;
                    }
                });
            }

            // The first call registers an empty W x H texture under SKY_ID, so the hooks can bind
            // it before any decode finishes.
            if (skyTexture == null) {
                skyTexture = new class_1043(() -> "velo-skybox", new class_1011(W, H, false));
                client.method_1531().method_4616(SKY_ID, skyTexture);
                net.bravovan.velo.client.util.TextureMemory.dropPixelsLater(skyTexture);
            }
            // Read once into a local and cleared right away, so a panorama published during this
            // upload is kept for the next frame and not lost.
            int[] next = pending;
            if (next != null) {
                pending = null;
                class_1043 target = skyTexture;
                // A fresh image is attached before writing, and its native address is then filled
                // with one bulk put of all next.length ints.
                target.method_4526(new class_1011(W, H, false));
                class_1011 image = target.method_4525();
                long pointer = image.method_67769();
                java.nio.IntBuffer buf =
                        org.lwjgl.system.MemoryUtil.memIntBuffer(pointer, next.length);
                buf.put(0, next, 0, next.length);
                skyTexture.method_4524();
                net.bravovan.velo.client.util.TextureMemory.dropPixelsLater(skyTexture);
            }

            // Without a camera position there are no parameters for this frame, so nothing is
            // drawn.
            if (!uploadParams(client)) return;
            // Sit out while resources are reloading.
            if (net.bravovan.velo.client.util.ClientCompat.reloadingResources()) return;
            if (mode == MODE_FAR) {
                farReady = true; // drawn at BEFORE_TRANSLUCENT, after the camera is set
                return;
            }
            // The effect is looked up on every call and stored in the static chain field, then run
            // against the main render target.
            chain = load(client, direct ? DIRECT : EFFECT);
            if (chain == null) return;
            chain.method_1258(client.method_1522(), POOL);
            // Advance the pool to its next frame slot.
            POOL.method_61947();
        } catch (Throwable t) {
            // Catches Throwable, not just Exception, so any failure turns the module off for the
            // session instead of reaching the render loop.
            broken = true;
            BravoVan.LOGGER.error("Custom Skybox failed to render - turning it off for this session", t);
        }
    }

    /** Logs once that the far-plane sky is in use. */
    private static void logFar() {
        // farLogged is only set here, so the info line appears once per session.
        if (farLogged) return;
        farLogged = true;
        BravoVan.LOGGER.info("Custom Skybox: far-plane sky active (drawn only where the sky shows)");
    }

    private static boolean farCapable() {
        // The far-plane draw is not used when Iris or VulkanMod is loaded.
        return !net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("iris")
                && !net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("vulkanmod");
    }

    /** GL_ARB_clip_control present? */
    private static boolean glClipControl() {
        // clipControl starts null to mean not yet probed. A null capabilities object is cached as
        // false, so the probe runs at most once.
        if (clipControl == null) {
            org.lwjgl.opengl.GLCapabilities caps = org.lwjgl.opengl.GL.getCapabilities();
            clipControl = caps != null && caps.GL_ARB_clip_control;
        }
        return clipControl;
    }

    /**
     * The far-plane pass: draws the panorama as a fullscreen triangle into the main target,
     * depth-tested against the scene so it only shows where the sky does. Falls back to the
     * effect pass when the target or textures aren't ready.
     */
    public static void drawFar() {
        // farReady is cleared before the work, so a failing or skipped draw is never retried in
        // the same frame.
        if (!farReady) return;
        farReady = false;
        try {
            class_310 client = class_310.method_1551();
            class_276 target = client.method_1522();
            class_1044 skyTex = client.method_1531().method_4619(SKY_ID);
            class_1044 paramsTex = client.method_1531().method_4619(PARAMS_ID);
            // A missing texture or depth attachment sends the frame to the effect pass, so the sky
            // still appears.
            if (target == null || skyTex == null || paramsTex == null || target.method_71640() == null) {
                applyIfActive();
                return;
            }
            // LEQUAL testing with depth writes off lets the panorama fill only pixels whose depth
            // still passes, and leaves the depth buffer as the scene wrote it.
            if (farPipeline == null) {
                farPipeline = RenderPipeline.builder(class_10799.field_56838)
                        .withLocation(class_2960.method_60655("velo-client", "skybox_far"))
                        .withVertexShader(class_2960.method_60655("velo-client", "core/skybox_far"))
                        .withFragmentShader(class_2960.method_60655("velo-client", "post/velo_skybox_direct"))
                        .withSampler("SkySampler").withSampler("ParamsSampler")
                        .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST).withDepthWrite(false).build();
            }
            class_12136 samplers = RenderSystem.getSamplerCache();
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Velo skybox (far plane)", target.method_71639(), OptionalInt.empty(),
                            target.method_71640(), OptionalDouble.empty())) {
                pass.setPipeline(farPipeline);
                RenderSystem.bindDefaultUniforms(pass);
                // The panorama is sampled with LINEAR filtering, but the parameter texture uses
                // NEAREST; blending neighbours there would mix unrelated packed values.
                pass.bindTexture("SkySampler", skyTex.method_71659(), samplers.method_75294(FilterMode.LINEAR));
                pass.bindTexture("ParamsSampler", paramsTex.method_71659(), samplers.method_75294(FilterMode.NEAREST));
                pass.draw(0, 3);
            }
            logFar();
        } catch (Throwable t) {
            broken = true;
            BravoVan.LOGGER.error("Custom Skybox (far plane) failed - turning it off for this session", t);
        }
    }

    private static class_279 load(class_310 client, class_2960 id) {
        return client.method_62887().method_62941(id, class_9960.field_53902);
    }

    /** Adds soft stars to the panorama, baked once per sky load so they rotate and spin with
     * it. Stars fade toward the horizon and over bright pixels. */
    private static void bakeStars(int[] argb, double amount) {
        // A fixed seed places the same stars on every bake, so re-decoding the same sky does not
        // move them.
        java.util.Random random = new java.util.Random(0x5EED5EEDL);
        // Star counts scale with amount. At amount 0.5 there are 550 bright stars, drawn first,
        // then 900 faint ones.
        int bright = (int) (1100 * amount);
        int faint = (int) (1800 * amount);
        for (int n = 0; n < bright + faint; n++) {
            boolean big = n < bright;
            // y is the sine of the latitude and is drawn uniformly, which spreads stars evenly
            // over the sphere instead of crowding the poles.
            double y = random.nextDouble() * 2.0 - 1.0;
            double u = random.nextDouble();
            double h1 = random.nextDouble();
            double h2 = random.nextDouble();
            double h3 = random.nextDouble();
            // Fade stars out toward and below the horizon.
            double horizon = smooth(-0.08, 0.06, y);
            // Stars at y at or below -0.08 are skipped; between -0.08 and 0.06 they fade in
            // through smoothstep.
            if (horizon <= 0) continue;
            double lat = Math.asin(y);
            double cx = u * W;
            // Latitude to row: lat 0 maps to row 1024 (the horizon), and lat π/2 maps to row 0.
            double cy = (0.5 - lat / Math.PI) * H;
            double r = (big ? 1.10 : 0.75) * (0.6 + 0.6 * h1 * h1);
            // The horizontal radius is widened by 1/cos(lat) to undo the equirectangular stretch
            // near the poles. cos is floored at 0.05 and the result capped at 24 pixels.
            double rx = Math.min(r / Math.max(0.05, Math.cos(lat)), 24.0);
            double b = (0.22 + 0.78 * h2 * h2 * h2) * (big ? 1.0 : 0.55) * horizon;
            double tr = h3 < 0.5 ? 1.0 : 0.80;
            double tg = h3 < 0.5 ? 0.90 : 0.88;
            double tb = h3 < 0.5 ? 0.78 : 1.0;
            int x0 = (int) Math.floor(cx - rx - 1);
            int x1 = (int) Math.ceil(cx + rx + 1);
            // Rows are clamped to the image, but columns are not; they wrap through floorMod
            // below, so a star crossing the left or right seam appears on both edges.
            int y0 = Math.max(0, (int) Math.floor(cy - r - 1));
            int y1 = Math.min(H - 1, (int) Math.ceil(cy + r + 1));
            for (int py = y0; py <= y1; py++) {
                for (int px = x0; px <= x1; px++) {
                    double dx = (px + 0.5 - cx) / rx;
                    double dy = (py + 0.5 - cy) / r;
                    double d2 = dx * dx + dy * dy;
                    // Pixels outside the normalised ellipse radius of sqrt(2.2) are skipped;
                    // inside it, brightness falls off as exp(-1.8 d²).
                    if (d2 > 2.2) continue;
                    double fall = Math.exp(-d2 * 1.8);
                    int x = Math.floorMod(px, W);
                    int i = py * W + x;
                    int c = argb[i];
                    double cr = ((c >> 16) & 0xFF) / 255.0;
                    double cg = ((c >> 8) & 0xFF) / 255.0;
                    double cb = (c & 0xFF) / 255.0;
                    double lum = 0.299 * cr + 0.587 * cg + 0.114 * cb;
                    // Stars fade over bright sky. At luminance 0.12 or below they add fully, and
                    // at 0.42 or above they add nothing.
                    double add = b * fall * (1.0 - smooth(0.12, 0.42, lum));
                    if (add <= 0.002) continue;
                    cr = Math.min(1.0, cr + tr * add);
                    cg = Math.min(1.0, cg + tg * add);
                    cb = Math.min(1.0, cb + tb * add);
                    // Alpha is kept, and each channel is clamped to 1.0 before being scaled back
                    // to 0..255.
                    argb[i] = (c & 0xFF000000) | ((int) (cr * 255) << 16)
                            | ((int) (cg * 255) << 8) | (int) (cb * 255);
                }
            }
        }
    }

    /**
     * Unknown display names, which includes every imported sky, get no stars.
     */
    private double starAmount() {
        String file = PRESETS.get(sky);
        return file == null ? 0.0 : STARS.getOrDefault(file, 0.0);
    }

    /**
     * Smoothstep on a clamped ramp. For example, smooth(-0.15, 0.25, 0.05) gives t = 0.5 and
     * returns 0.5. e1 must differ from e0.
     */
    private static double smooth(double e0, double e1, double x) {
        double t = Math.max(0.0, Math.min(1.0, (x - e0) / (e1 - e0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Returns false when the camera position is unavailable. Otherwise it fills 24 values in [-1,
     * 1] and writes them into the 12-pixel parameter texture.
     */
    private boolean uploadParams(class_310 client) {
        double[] cam = PvpCompat.cameraPos();
        if (cam == null) return false;
        // Each axis is formed by viewing a point one block from the camera along x, y or z, which
        // gives the basis vectors the shader receives.
        float[] ex = net.bravovan.velo.client.util.ClientCompat.cameraView(cam[0] + 1, cam[1], cam[2]);
        float[] ey = net.bravovan.velo.client.util.ClientCompat.cameraView(cam[0], cam[1] + 1, cam[2]);
        float[] ez = net.bravovan.velo.client.util.ClientCompat.cameraView(cam[0], cam[1], cam[2] + 1);
        // The height is floored at 1 so a minimised window cannot divide by zero.
        double aspect = (double) client.method_22683().method_4480() / Math.max(1, client.method_22683().method_4507());
        // The fraction of a full turn. Rotation 90 with spin 30 after 120 s gives 0.25 + 120 * 30
        // / 360 / 60 = 0.4167.
        double turn = (rotation / 360.0 + System.nanoTime() / 1e9 * spin / 360.0 / 60.0) % 1.0;
        // Dim the sky at night; brightness scales the result.
        double night = darkerAtNight
                ? smooth(-0.15, 0.25, java.lang.Math.cos(this.sunAngle())) : 1.0;
        // Even at full night the sky keeps 28% of the Brightness setting. The result is clamped to
        // 0..1.
        double bright = Math.max(0, Math.min(1, brightness * (0.28 + 0.72 * night)));
        // Each entry is mapped to [-1, 1], often as x * 2 - 1, and must hold exactly 24 values,
        // since the loop below reads two per pixel for 12 pixels.
        double[] v = {
                ex[0], ey[0], ez[0],
                ex[1], ey[1], ez[1],
                -ex[2], -ey[2], -ez[2], // camera basis
                ex[3] / 2 - 1, aspect / 2 - 1, turn * 2 - 1, opacity * 2 - 1,
                (keepSunMoon ? 1 : 0) * 2 - 1, bright * 2 - 1, -1,
                ((System.nanoTime() / 1e9) % 60 / 30.0) - 1, -1, stars * 2 - 1, // animation clock, unused, stars
                // Sun direction, moon phase, window height.
                -java.lang.Math.sin(this.sunAngle()), java.lang.Math.cos(this.sunAngle()),
                this.moonPhase() / 8.0 * 2 - 1, client.method_22683().method_4507() / 2048.0 - 1, -1};
        // Created and registered once at 12x1; later frames overwrite the same image in place.
        if (paramsTexture == null) {
            paramsTexture = new class_1043(() -> "velo-skybox-params", new class_1011(12, 1, false));
            client.method_1531().method_4616(PARAMS_ID, paramsTexture);
        }
        class_1011 image = paramsTexture.method_4525();
        for (int px = 0; px < 12; px++) {
            // Each pixel stores its values as bytes in this order: lo low, hi high, hi low, lo
            // high. hi 0x1234 and lo 0xABCD pack to 0xCD1234AB.
            int hi = s16(v[px * 2]);
            int lo = s16(v[px * 2 + 1]);
            // Two 16-bit values packed into each pixel.
            image.method_61941(px, 0, ((lo & 0xFF) << 24) | ((hi >> 8) << 16) | ((hi & 0xFF) << 8) | (lo >> 8));
        }
        // Runs on every call, so the parameters follow the camera and clock each frame.
        paramsTexture.method_4524();
        return true;
    }

    private static int s16(double v) {
        // Maps [-1, 1] to [0, 65535] after clamping: -1 gives 0, 0 gives 32768, and 1 gives 65535.
        return Math.max(0, Math.min(65535, (int) java.lang.Math.round((java.lang.Math.max(-1, Math.min(1, v)) + 1) / 2 * 65535)));
    }

    // ---- Imported pictures -------------------------------------------------

    private static java.nio.file.Path folder() {
        // Both the import writer and the readers below resolve pictures under this folder.
        return net.bravovan.velo.config.VeloPaths.root().resolve("skyboxes");
    }

    private static java.util.List<String> imported() {
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> list = java.nio.file.Files.list(folder())) {
            // Only names ending in lower-case .png are listed, sorted and without the extension. A
            // missing folder or any listing error gives an empty list.
            list.filter(p -> p.getFileName().toString().endsWith(".png")).sorted().forEach(
                    p -> names.add(p.getFileName().toString().replaceFirst("\\.png$", "")));
        } catch (Exception ignored) {
        }
        return names;
    }

    /** Decodes a sky to 4096x2048 opaque ARGB pixels. Runs OFF the render thread. */
    private static int[] decode(String name) {
        try {
            // Preset display names are resolved first, so an imported file with a preset's name is
            // never read; importPicture avoids creating one.
            String preset = PRESETS.get(name);
            java.awt.image.BufferedImage src;
            if (preset != null) {
                try (java.io.InputStream in =
                             SkyboxModule.class.getResourceAsStream("/assets/velo-client/textures/skybox/" + preset + ".jpg")) {
                    src = in == null ? null : javax.imageio.ImageIO.read(in);
                }
            } else {
                java.nio.file.Path file = folder().resolve(name + ".png");
                src = java.nio.file.Files.exists(file) ? javax.imageio.ImageIO.read(file.toFile()) : null;
            }
            if (src == null) return null;
            // Returns null on any failure, which leaves the current panorama in place.
            return toArgb(scale(src, W, H));
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Custom Skybox couldn't read {}: {}", name, e.toString());
            return null;
        }
    }

    private static java.awt.image.BufferedImage scale(java.awt.image.BufferedImage src, int w, int h) {
        // Returns the source itself when it already has the target size and type, so no copy is
        // made in that case.
        if (src.getWidth() == w && src.getHeight() == h && src.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB) {
            return src;
        }
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** ARGB pixels with every pixel forced opaque. Runs OFF the render thread. */
    private static int[] toArgb(java.awt.image.BufferedImage img) {
        // A scan width of W assumes the image is exactly W x H, which scale guarantees for
        // decode's input.
        int[] argb = img.getRGB(0, 0, W, H, null, 0, W);
        // Forces every alpha byte to full, so transparent parts of an imported PNG render as
        // opaque colour.
        for (int i = 0; i < argb.length; i++) argb[i] |= 0xFF000000;
        return argb;
    }

    /**
     * Makes an imported picture usable as a panorama. A 4:3 cube-map cross is projected into a
     * full equirectangular panorama; any other picture is scaled to 2:1.
     */
    static java.awt.image.BufferedImage toPanorama(java.awt.image.BufferedImage src) {
        double aspect = (double) src.getWidth() / src.getHeight();
        // A width-to-height ratio within 0.05 of 4:3 is treated as a cross; a 1000x750 picture
        // qualifies with cells of 250 pixels.
        if (java.lang.Math.abs(aspect - 4.0 / 3.0) > 0.05) return scale(src, W, H); // not a cross → stretch
        int cell = src.getWidth() / 4;
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(
                W, H, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < H; y++) {
            // Each output pixel is turned into a unit direction. The centre pixel, near lat 0 and
            // lon 0, points along -z and samples the middle of the front cell.
            double lat = (0.5 - (y + 0.5) / H) * Math.PI;
            for (int x = 0; x < W; x++) {
                double lon = (((x + 0.5) / W) - 0.5) * 2.0 * Math.PI;
                double dx = java.lang.Math.cos(lat) * java.lang.Math.sin(lon);
                double dy = java.lang.Math.sin(lat);
                double dz = -java.lang.Math.cos(lat) * java.lang.Math.cos(lon);
                double ax = java.lang.Math.abs(dx), ay = java.lang.Math.abs(dy), az = java.lang.Math.abs(dz);
                int col;
                int row;
                double u;
                double v;
                // The largest axis picks the face. The top and bottom faces sit in column 1 of
                // rows 0 and 2, and the side faces fill row 1 with -x at column 0, -z at 1, +x at
                // 2 and +z at 3.
                if (ay >= ax && ay >= az) {
                    col = 1;
                    if (dy > 0) { row = 0; u = (dx / ay + 1) / 2; v = (-dz / ay + 1) / 2; }
                    else { row = 2; u = (dx / ay + 1) / 2; v = (dz / ay + 1) / 2; }
                } else if (ax >= az) {
                    row = 1;
                    if (dx > 0) { col = 2; u = (dz / ax + 1) / 2; } else { col = 0; u = (-dz / ax + 1) / 2; }
                    v = (-dy / ax + 1) / 2;
                } else {
                    row = 1;
                    if (dz < 0) { col = 1; u = (dx / az + 1) / 2; } else { col = 3; u = (-dx / az + 1) / 2; }
                    v = (-dy / az + 1) / 2;
                }
                // u or v equal to 1.0 would land one pixel past the cell, so it is clamped to cell
                // - 1. The outer clamp covers widths not divisible by 4.
                int sx = Math.min(cell - 1, (int) (u * cell)) + col * cell;
                int sy = Math.min(cell - 1, (int) (v * cell)) + row * cell;
                out.setRGB(x, y, src.getRGB(java.lang.Math.min(src.getWidth() - 1, sx), java.lang.Math.min(src.getHeight() - 1, sy)));
            }
        }
        return out;
    }

    /**
     * Shown as the import button's label. Workers write it and configFields reads it the next time
     * it builds the fields.
     */
    private static volatile String importStatus = "";

    private void importPicture() {
        // The native dialog, decoding, projection and PNG writing all run on a virtual thread, off
        // the caller's thread.
        importStatus = "Pick a picture...";
        Thread.ofVirtual().start(() -> {
            try {
                java.nio.file.Path file = NativeFileDialog.pickPictureFile(
                        "Pick a skybox (2:1 panorama or 4:3 cube-map cross)");
                // A cancelled dialog clears the status and changes nothing.
                if (file == null) {
                    importStatus = "";
                    return;
                }
                java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(file.toFile());
                if (src == null) {
                    importStatus = "That file isn't a picture Velo can read (PNG / JPG).";
                    return;
                }
                java.awt.image.BufferedImage pano = toPanorama(src);
                // Drops the extension and any character outside letters, digits, space, underscore
                // and hyphen: "My Sky!.jpeg" becomes "My Sky".
                String base = file.getFileName().toString().replaceFirst("\\.[A-Za-z0-9]+$", "")
                        .replaceAll("[^A-Za-z0-9 _-]", "").trim();
                // An empty name, or one equal to a preset's display name, becomes "Imported N",
                // where N is the current millis modulo 100000.
                if (base.isEmpty() || PRESETS.containsKey(base)) {
                    base = "Imported " + (System.currentTimeMillis() % 100000);
                }
                java.nio.file.Files.createDirectories(folder());
                javax.imageio.ImageIO.write(pano, "png", folder().resolve(base + ".png").toFile());
                String name = base;
                // The new sky is set through execute on the client object rather than from the
                // worker; the next applyMode then sees a new key and decodes the file.
                class_310.method_1551().execute(() -> {
                    sky = name;
                    importStatus = "Imported \"" + name + "\".";
                });
            } catch (Exception e) {
                // Every failure, including a failed directory creation or write, ends up only in
                // the status label and the log.
                importStatus = "Couldn't import: " + e.getMessage();
                BravoVan.LOGGER.warn("Custom Skybox import failed", e);
            }
        });
    }

    @Override
    public void onDisable() {
        POOL.method_61950();
    }

    private void openPicker(java.util.List<String> options) {
        class_310 client = class_310.method_1551();
        // The current screen is remembered so the picker can return to it.
        class_437 parent = client.field_1755;
        SkyboxPickerScreen picker = new SkyboxPickerScreen(
                options,
                name -> PRESETS.containsKey(name)
                        ? class_2960.method_60655("velo-client", "textures/skybox/preview/" + PRESETS.get(name) + ".png")
                        : null, // imported pictures get a generated thumbnail instead
                SkyboxModule::thumbnailPng,
                () -> sky, v -> sky = v);
        picker.returnTo(parent);
        client.method_1507(picker);
    }

    /** A shrunken PNG of an imported panorama (bundled previews are served from the jar). */
    private static byte[] thumbnailPng(String name) {
        // Scales an imported panorama to 320x160, keeping the 2:1 shape, and returns it as PNG
        // bytes. It returns null when the file is missing or any step fails.
        try {
            java.nio.file.Path file = folder().resolve(name + ".png");
            java.awt.image.BufferedImage src = java.nio.file.Files.exists(file)
                    ? javax.imageio.ImageIO.read(file.toFile()) : null;
            if (src == null) return null;
            java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(
                    320, 160, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = small.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, 320, 160, null);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(small, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<ConfigField> configFields() {
        // Presets come first in insertion order, followed by imported names in sorted order.
        List<String> options = new ArrayList<>(PRESETS.keySet());
        options.addAll(imported());
        // A current sky that is no longer on disk is still listed, so the choice control can show
        // it.
        if (!options.contains(this.sky)) {
            options.add(this.sky);
        }
        // Formats slider values as whole percentages: 0.55 becomes "55%".
        java.util.function.DoubleFunction<String> pct = v -> java.lang.Math.round(v * 100) + "%";
        // Labels are built at call time, so the chooser shows the sky and the import button shows
        // the status as they stood when this list was made. Opacity and brightness snap to 0.01,
        // rotation to whole degrees and spin to half degrees.
        List<ConfigField> fields = new ArrayList<>(List.of(
                // Thumbnail preview picker.
                new ConfigField.ActionButtonField("Choose Skybox... (" + this.sky + ")",
                        () -> this.openPicker(options)),
                new ConfigField.ChoiceField("Skybox", options, () -> this.sky, v -> this.sky = v),
                new ConfigField.ActionButtonField(importStatus.isEmpty() ? "Import Picture..." : importStatus,
                        this::importPicture),
                new ConfigField.SliderField("Opacity", 0.1, 1.0,
                        () -> this.opacity, v -> this.opacity = java.lang.Math.round(v * 100) / 100.0, pct),
                new ConfigField.SliderField("Brightness", 0.2, 1.0,
                        () -> this.brightness, v -> this.brightness = java.lang.Math.round(v * 100) / 100.0, pct),
                new ConfigField.SliderField("Rotation", 0.0, 359.0,
                        () -> this.rotation, v -> this.rotation = java.lang.Math.round(v),
                        v -> Math.round(v) + "\u00b0"),
                new ConfigField.SliderField("Spin (degrees per minute)", 0.0, 30.0,
                        () -> this.spin, v -> this.spin = java.lang.Math.round(v * 2) / 2.0,
                        v -> v == 0.0 ? "Off" : v + "\u00b0"),
                new ConfigField.SliderField("Stars", 0.0, 1.0,
                        () -> this.stars, v -> this.stars = java.lang.Math.round(v * 100) / 100.0, pct),
                new ConfigField.ToggleField("Sun & Moon", () -> this.keepSunMoon, v -> this.keepSunMoon = v),
                new ConfigField.ToggleField("Darker At Night", () -> this.darkerAtNight, v -> this.darkerAtNight = v),
                new ConfigField.ToggleField("Overworld Only", () -> this.overworldOnly, v -> this.overworldOnly = v)
        ));
        return fields;
    }
}
