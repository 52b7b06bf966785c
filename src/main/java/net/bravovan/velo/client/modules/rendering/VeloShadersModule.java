/*
 * Holds the shader settings and turns them into per-frame data for the renderer, through static
 * queries and array writers that read a shared static instance and a volatile enabled flag.
 * Enabling or disabling the module sets that flag and adds or removes a built-in resource pack on
 * the client thread, and the first client tick that finds a pack repository re-applies the current
 * state. Each frame, writeGlobals and writeLightInfo quantise the settings, the sky values stored
 * by captureSky and camera data into fixed-size float and int arrays. Presets reset every listed
 * setting to the Realistic defaults and then override a subset.
 */
package net.bravovan.velo.client.modules.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Only one instance is expected, because every static query reads the instance most recently
 * constructed.
 */
public final class VeloShadersModule extends AbstractModule implements Configurable {

    /**
     * Set by the constructor, so it is null until the module is built, and every static query
     * guards against that.
     */
    private static VeloShadersModule instance;
    /**
     * Volatile so that a change made by onEnable or onDisable is seen by static readers on other
     * threads without locking.
     */
    private static volatile boolean active;

    /**
     * Order here is the order the Preset choice offers, and applyPreset treats any name not in
     * this list, apart from three older aliases, as Realistic.
     */
    public static final List<String> PRESETS =
            List.of("Realistic", "Cinematic", "Golden Hour", "Fantasy", "Moody",
                    "Clear", "Vanilla+", "Performance");
    /**
     * Always holds a name that applyPreset has normalised, never an alias.
     */
    private String preset = "Realistic";

    private boolean water      = true;

    private boolean shaderLava = false;

    private double  waveHeight   = 1.00;  private double  reflections  = 0.85;
    private double  waterClarity = 0.45;  private int     waterTint    = 0x2E7FD6;

    private double  lighting        = 1.00; private double  sunWarmth = 0.60;
    private double  wavingPlants    = 0.70; private double  nightBrightness = 0.45;
    private int     blockLight      = 0xFFC48A;
    private double  blockLightStrength = 0.70;

    private boolean shadowMap       = true;

    private boolean entityShadows   = true;

    private double  rtShadows     = 1.00; private double  ambientOcclusion = 0.6;

    private boolean coloredLights = true; private double  coloredLightStrength = 1.0;

    private boolean handheldLights = true;

    private double  sunLight        = 1.0; private double  godRays = 0.8;
    private double  volumetricFog   = 0.50;

    private double  fogDensity    = 0.25; private boolean groundFog   = true; private double  fogSkyBlend = 0.5;

    private boolean sky          = true;
    private int     zenithTint   = 0x3F7BE0;
    private double  zenithTintAmount  = 0.35;
    private int     horizonTint  = 0xC9DDF5;
    private double  horizonTintAmount = 0.25;
    private int     sunsetColor  = 0xFF7A3D;
    private double  sunsetIntensity = 0.80;

    private double  sunSize = 0.45; private double  sunGlow = 0.60;     private double  moonSize = 0.45; private double  starBrightness = 0.70;
    private double  starDensity  = 0.50;  private double  aurora       = 0.00;
    private double  milkyWay     = 0.80;  private double  shootingStars = 0.60;

    private double  skyClouds    = 0.70; private boolean vanillaClouds = false; private double emissiveGlow   = 0.60;
    private double  redstoneGlow = 0.70;

    private boolean glassReflections = true; private double  glassClarity   = 0.30;

    private double  bloom = 0.50; private double  exposure = 1.0; private double  contrast = 1.05; private double  saturation = 1.06; private double  vignette = 0.30; private int     tint     = 0xFFF4E6; private double  tintAmount = 0.06;

    /**
     * Written only by captureSky and read by the frame writers, so values lag by at most one
     * capture.
     */
    private static volatile float sunAngle;
    private static volatile int skyColor = 0xFF78A7FF;
    private static volatile int moonPhase;
    /**
     * Captured when the class loads, and used as the zero point of the shader clock in
     * writeGlobals.
     */
    private static final long START = System.nanoTime();

    public VeloShadersModule() {
        super("velo-shaders", "Vayxo Shaders",
                "Beta: custom Vulkan shaders, still in development. Shaders that run on Vulkan, fully customizable: presets, "
                + "waving water with reflections, warm light, nicer fog, a custom sky with sun, moon, stars and aurora, bloom "
                + "and colour grading - at a fraction of the usual shader cost.",
                ModuleCategory.RENDERING, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        // The constructor runs the preset so that every setting starts from the same defaults a
        // later preset change would give.
        applyPreset(preset);
    }

    @Override public boolean beta() { return true; }

    public static boolean active() { return active; }

    /**
     * Glass reflections follow the same rule, so either returns false while the module is
     * disabled, whatever the stored toggle says.
     */
    public static boolean shaderLava() {
        VeloShadersModule m = instance;
        return active && m != null && m.shaderLava;
    }

    public static boolean glassReflections() {
        VeloShadersModule m = instance;
        return active && m != null && m.glassReflections;
    }

    /**
     * The shader sky is reported only in dimension 0, so the nether and end keep their normal sky
     * even with Shader Sky on.
     */
    public static boolean skyActive() {
        VeloShadersModule m = instance;
        return active && m != null && m.sky && dimension() == 0;
    }

    /**
     * Returns 0 when no dimension id is known, 1 for any path containing nether, and 2 for
     * end-like paths.
     */
    public static int dimension() {
        String id = ClientCompat.dimensionId();
        if (id == null) return 0;
        // The namespace before the first colon is dropped; with no colon indexOf gives -1, so the
        // whole id is kept. For example, "minecraft:the_nether" gives "the_nether" and so 1.
        String path = id.substring(id.indexOf(':') + 1);
        if (path.contains("nether")) return 1;
        return path.equals("the_end") || path.endsWith("_the_end") || path.endsWith("_end") ? 2 : 0;
    }

    /**
     * A/B mode is read once from the velo.shaderAB system property and is off unless that property
     * is "true".
     */
    private static final boolean AB = Boolean.getBoolean("velo.shaderAB");
    private static final String[] AB_NAMES = {"all", "no clouds", "no shadow map", "no light pass", "no bloom/grade", "chunk shaders only"};
    private static int abLogged = -1;
    /**
     * While A/B mode is on, cycles through the six AB_NAMES phases, eight seconds each, for a 48
     * second loop, and logs each phase change once. When the mode is off it always returns 0,
     * which disables nothing.
     */
    private static int abPhase() {
        if (!AB) return 0;
        // Example: at 20 seconds of nanoTime, 20e9 / 8e9 = 2, so phase 2, "no shadow map", and
        // shadowMapActive returns false.
        int phase = (int) ((System.nanoTime() / 8_000_000_000L) % AB_NAMES.length);
        if (phase != abLogged) {
            abLogged = phase;
            BravoVan.LOGGER.info("Vayxo Shaders A/B: {}", AB_NAMES[phase]);
        }
        return phase;
    }

    /**
     * Ends early if lightActive is false, which also covers a null instance, so the later m field
     * reads are only reached with a non-null instance. It also needs Sodium, a shadow strength
     * above 0.01 and dimension 0.
     */
    public static boolean shadowMapActive() {
        VeloShadersModule m = instance;
        int ab = abPhase();
        return lightActive()
                && m.shadowMap && m.rtShadows > 0.01 && SODIUM && ab != 2 && dimension() == 0;
    }

    /**
     * Entity shadows depend on the whole shadow-map condition, so turning off Sodium or the shadow
     * map also turns them off.
     */
    public static boolean entityShadowsActive() {
        return shadowMapActive() && instance.entityShadows;
    }

    /**
     * Checked once when the class loads, so loading Sodium later has no effect on it.
     */
    private static final boolean SODIUM =
            net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium");

    /**
     * The light pass runs when at least one lighting feature is above the 0.01 threshold or
     * switched on; A/B phases 3 and 5 turn it off.
     */
    public static boolean lightActive() {
        VeloShadersModule m = instance;
        int ab = abPhase();
        if (ab == 3 || ab == 5) return false;
        return active && m != null && (m.rtShadows > 0.01 || m.ambientOcclusion > 0.01 || m.coloredLights || m.handheldLights
                || m.sunLight > 0.01 || m.godRays > 0.01 || m.volumetricFog > 0.01 || m.skyClouds > 0.01);
    }

    /**
     * Post processing is skipped when every grading value sits within 0.01 of its neutral point: 0
     * for bloom, vignette and tint, and 1 for exposure, contrast and saturation.
     */
    public static boolean postActive() {
        VeloShadersModule m = instance;
        int ab = abPhase();
        if (ab == 4 || ab == 5) return false;
        return active && m != null && (m.bloom > 0.01 || Math.abs(m.exposure - 1.0) > 0.01
                || Math.abs(m.contrast - 1.0) > 0.01 || Math.abs(m.saturation - 1.0) > 0.01
                || m.vignette > 0.01 || m.tintAmount > 0.01);
    }

    public static float sunAngle() { return sunAngle; }

    public static int moonPhase() { return moonPhase; }

    /**
     * A sun angle of 0 gives a height of 1, straight overhead, and π/2 gives 0, at the horizon.
     */
    public static float sunHeight() { return (float) Math.cos(sunAngle); }

    /**
     * Stores the raw sky state for the next frame; skyColor is ARGB, though writeGlobals uses only
     * its RGB bytes.
     */
    public static void captureSky(float angleRadians, int argb, int phase) {
        sunAngle = angleRadians;
        skyColor = argb;
        moonPhase = phase;
    }

    /**
     * Shared scratch buffers sized to match what writeGlobals and writeLightInfo write: 12 floats,
     * and 16 ints at FRAME_PACKS.
     */
    public static final float[] FRAME_FLOATS = new float[12];

    public static final int[] FRAME_PACKS = new int[16];

    /**
     * Read once from the velo.shaderDebug system property, default 0, and passed through unchanged
     * in light info slot 5.
     */
    private static final int DEBUG_VIEW = Integer.getInteger("velo.shaderDebug", 0);

    /**
     * Room for 64 lights of four floats each, filled by VeloShaderLights.collect.
     */
    public static final float[] FRAME_LIGHTS = new float[64 * 4];
    public static final int GLOBALS_EXTRA = 2096;

    /**
     * Room for 32 entities of four floats each, and frameEntityCount says how many entries of the
     * current frame are valid.
     */
    public static final float[] FRAME_ENTITIES = new float[32 * 4];
    public static int frameEntityCount;

    private static boolean packChecked;
    /**
     * syncPack looks for this name as a substring of the available pack ids, not as an exact id.
     */
    public static final String PACK_NAME = "velo_shaders_26_3";

    /**
     * Writes a 16-slot info block: light count, shadow, occlusion and colour strengths, depth
     * convention, debug view, sun, fog and cloud strengths, shadow-map and entity-shadow flags,
     * and entity count. Slots 0 to 15 are written, so info must hold at least 16 floats.
     */
    public static void writeLightInfo(float[] info, double cameraX, double cameraY, double cameraZ, boolean zZeroToOne) {
        VeloShadersModule m = instance;
        // Clearing first means a disabled module still hands the shader zeros, apart from the
        // depth-range flag and the debug view set just below.
        java.util.Arrays.fill(info, 0f);
        info[4] = zZeroToOne ? 1f : 0f;
        info[5] = DEBUG_VIEW;
        frameEntityCount = 0;
        if (!active || m == null) return;
        // Lights are gathered only if coloured or handheld light is on, and the handheld flag is
        // passed on to collect.
        int count = (m.coloredLights || m.handheldLights)
                ? VeloShaderLights.collect(FRAME_LIGHTS, cameraX, cameraY, cameraZ, m.handheldLights) : 0;
        // With coloured block light off, the count is capped at the handheld total that
        // VeloShaderLights last reported.
        if (!m.coloredLights) count = Math.min(count, countHandheld());
        info[0] = count;
        info[1] = (float) m.rtShadows;
        info[2] = (float) m.ambientOcclusion;
        info[3] = (float) m.coloredLightStrength;
        info[6] = (float) m.godRays;
        info[7] = (float) m.volumetricFog;
        info[8] = (float) m.sunLight;
        // Both shadow flags also need VeloShadowMap.valid, so no shadow is reported before a valid
        // shadow map exists.
        info[12] = shadowMapActive() && VeloShadowMap.valid ? 1f : 0f;
        info[11] = entityShadowsActive() && VeloShadowMap.valid && !VeloShadowEntities.disabled ? 1f : 0f;
        // Entities are collected whenever Player & Mob Shadows is on, even when slot 11 is 0, so
        // the count in slot 15 can be nonzero while entity shadows are off.
        frameEntityCount = m.entityShadows ? VeloShaderLights.collectEntities(FRAME_ENTITIES, cameraX, cameraY, cameraZ) : 0;
        info[15] = frameEntityCount;
        info[13] = 96.0f;
        info[14] = 2048.0f;
        info[9] = abPhase() == 1 ? 0f : (float) m.skyClouds;
        // Outside dimension 0 the sun, god-ray, fog, cloud and shadow slots are cleared, but light
        // count, occlusion, coloured light strength and entity count are kept.
        if (dimension() != 0) {
            info[1] = 0f; info[6] = 0f; info[7] = 0f; info[8] = 0f; info[9] = 0f;
            info[11] = 0f; info[12] = 0f;
        }
    }

    private static int countHandheld() { return VeloShaderLights.lastHandheld(); }

    /**
     * Runs once per client tick after registerPack has hooked it in. The pack is synced once, on
     * the first tick that sees a repository, which covers an enable that happened before the
     * repository existed.
     */
    public static void clientTick() {
        if (!packChecked && Minecraft.getInstance().getResourcePackRepository() != null) {
            packChecked = true;
            syncPack(active);
        }
        VeloShaderLights.tick();
    }

    /**
     * Fills 12 floats and 16 packed ints for the shader globals. The float part is written even
     * while the module is disabled, and packs 0 to 12 are zero then.
     */
    public static void writeGlobals(float[] floats, int[] packs,
                                     double cameraX, double cameraY, double cameraZ, float rain) {
        VeloShadersModule m = instance;
        int dimension = dimension();
        double a = sunAngle;
        // Outside dimension 0 the sun vector is fixed straight up, (0, 1).
        float sx = dimension == 0 ? (float) -Math.sin(a) : 0f;
        float sy = dimension == 0 ? (float) Math.cos(a) : 1f;
        floats[0] = sx;
        floats[1] = sy;
        // Three bytes are packed into an int and stored as a float. The largest value is 255 |
        // 255<<8 | 2<<16 = 196607, below 2^24, so the float holds it exactly.
        floats[2] = (active && m != null)
                ? (b(m.glassClarity) | b(m.redstoneGlow) << 8 | dimension << 16) : 0f;

        // Day factor: a sun height of -0.12 or lower gives 0, 0.22 or higher gives 1, and 0.05
        // gives t = 0.5 and so 0.5.
        floats[3] = smoothstep(-0.12f, 0.22f, sy);

        // Camera X and Z are wrapped into [0, 2048) to keep float precision far from the origin.
        // For example, -100 gives floor(-0.049) = -1, so -100 + 2048 = 1948.
        floats[4] = (float) (cameraX - Math.floor(cameraX / 2048.0) * 2048.0);
        floats[5] = (float) cameraY;
        floats[6] = (float) (cameraZ - Math.floor(cameraZ / 2048.0) * 2048.0);
        // Seconds since START, wrapped every hour so the float stays small.
        floats[7] = (float) (((System.nanoTime() - START) / 1e9) % 3600.0);
        // Only the sky colour's RGB bytes are sent, each scaled to 0 to 1.
        floats[8]  = ((skyColor >> 16) & 0xFF) / 255f;
        floats[9]  = ((skyColor >> 8)  & 0xFF) / 255f;
        floats[10] = (skyColor & 0xFF) / 255f;
        floats[11] = rain;

        if (active && m != null) {
            boolean open = dimension == 0;
            // Bits 0 to 3 are water, sky, ground fog and volumetric fog, the last three only in
            // dimension 0. Emissive glow is rounded to 0 to 7 and shifted into bits 5 to 7, so 0.6
            // gives round(4.2) = 4, which is 128.
            int flags = (m.water ? 1 : 0)
                    | (m.sky && open ? 2 : 0)
                    | (m.groundFog && open ? 4 : 0)
                    | (lightActive() && m.volumetricFog > 0.01 && open ? 8 : 0)
                    | (int) Math.round(Math.max(0, Math.min(1, m.emissiveGlow)) * 7) << 5;
            // Sliders with a maximum above 1 are divided by that maximum so that b does not clip
            // them. Lighting 1.0 / 1.5 = 0.667 gives byte 170.
            packs[0] = pack(m.lighting / 1.5, m.sunWarmth, m.nightBrightness, m.wavingPlants);
            packs[1] = rgbA(m.blockLight, m.blockLightStrength);
            packs[2] = rgbA(m.waterTint, m.waterClarity);
            // waveHeight 1.0 / 2 gives 128, reflections 0.85 gives 217 and fog 0.25 gives 64, with
            // flags in the top byte.
            packs[3] = b(m.waveHeight / 2.0) | b(m.reflections) << 8
                    | b(m.fogDensity) << 16 | flags << 24;
            // Exposure 1.0 / 2 = 0.5 gives round(127.5) = 128, and contrast 1.05 / 2 gives
            // round(133.875) = 134.
            packs[4] = pack(m.bloom / 1.5, m.exposure / 2.0, m.contrast / 2.0, m.saturation / 2.0);
            // Outside dimension 0 only the vignette byte stays, and the sun and moon bytes are
            // zero.
            packs[5] = open ? pack(m.vignette, m.sunSize, m.sunGlow, m.moonSize)
                    : pack(m.vignette, 0, 0, 0);
            packs[6] = open ? (b(m.starBrightness) | b(m.starDensity) << 8
                    | b(m.aurora) << 16 | (moonPhase & 7) << 24) : 0;
            packs[7] = open ? b(m.fogSkyBlend) | b(m.sunsetIntensity) << 8 | b(m.tintAmount) << 16
                    : b(m.tintAmount) << 16;
            packs[8] = rgbA(m.zenithTint, m.zenithTintAmount);
            packs[9] = rgbA(m.horizonTint, m.horizonTintAmount);
            packs[10] = rgbA(m.sunsetColor, 1.0);
            packs[11] = rgbA(m.tint, m.tintAmount);
            packs[12] = open ? pack(m.milkyWay, m.shootingStars, m.skyClouds, 0) : 0;
        } else {
            // Clears all 16 entries, so the caller's array must have at least 16 slots.
            java.util.Arrays.fill(packs, 0);
        }
        // The last three packs are always zero.
        packs[13] = 0;
        packs[14] = 0;
        packs[15] = 0;
    }

    /**
     * Vanilla clouds are hidden only when the shader sky and the light pass both run, the vanilla
     * toggle is off and shader clouds are above 0.01. skyActive first makes sure m is not null.
     */
    public static boolean hideVanillaClouds() {
        VeloShadersModule m = instance;
        return skyActive() && lightActive() && !m.vanillaClouds && m.skyClouds > 0.01;
    }

    /**
     * Puts red in the low byte, then green, then blue, with the amount in the high byte. For
     * example, 0x2E7FD6 with 0.45 gives 0x73D67F2E.
     */
    private static int rgbA(int rgb, double amount) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        return r | (g << 8) | (bl << 16) | (b(amount) << 24);
    }

    /**
     * Quantises four values into one int, with x in the low byte and w in the high byte.
     */
    private static int pack(double x, double y, double z, double w) {
        return b(x) | b(y) << 8 | b(z) << 16 | b(w) << 24;
    }

    /**
     * Clamps to [0, 1] and then rounds to a byte, so 0.45 gives round(114.75) = 115, and any
     * negative value gives 0.
     */
    private static int b(double v) { return (int) Math.round(Math.max(0, Math.min(1, v)) * 255.0); }

    /**
     * Hermite smoothstep: the clamped t is eased with t²(3 − 2t), so t = 0.5 stays 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /**
     * Everything reset below is overwritten, but shaderLava and glassReflections are not in the
     * reset list, so they keep their value through a preset change.
     */
    private void applyPreset(String name) {

        // Balanced, Dreamy and Crisp are mapped to current presets, and any other unknown name,
        // null excepted, falls back to Realistic.
        name = switch (name) {
            case "Balanced" -> "Realistic";
            case "Dreamy"   -> "Fantasy";
            case "Crisp"    -> "Clear";
            default         -> PRESETS.contains(name) ? name : "Realistic";
        };
        // The Realistic defaults are applied first so each preset case below lists only the values
        // it changes.
        water = true; waveHeight = 1.0; reflections = 0.85; waterClarity = 0.45; waterTint = 0x2E7FD6;
        shadowMap = true; entityShadows = true; rtShadows = 1.0; ambientOcclusion = 0.6; coloredLights = true;
        coloredLightStrength = 1.0; handheldLights = true; sunLight = 1.0; godRays = 0.8;
        volumetricFog = 0.5; lighting = 1.0; sunWarmth = 0.6; wavingPlants = 0.7; nightBrightness = 0.45;
        blockLight = 0xFFC48A; blockLightStrength = 0.7;
        fogDensity = 0.25; groundFog = true; fogSkyBlend = 0.5;
        sky = true; zenithTint = 0x3F7BE0; zenithTintAmount = 0.35; horizonTint = 0xC9DDF5;
        horizonTintAmount = 0.25; sunsetColor = 0xFF7A3D; sunsetIntensity = 0.8;
        sunSize = 0.45; sunGlow = 0.6; moonSize = 0.45; starBrightness = 0.7; starDensity = 0.5; aurora = 0.0; milkyWay = 0.8; shootingStars = 0.6;
        skyClouds = 0.7; vanillaClouds = false;
        emissiveGlow = 0.6;
        redstoneGlow = 0.7;
        glassClarity = 0.3;
        bloom = 0.5; exposure = 1.0; contrast = 1.05;
        saturation = 1.06; vignette = 0.3; tint = 0xFFF4E6; tintAmount = 0.06;
        // Realistic has no case and so keeps the defaults above unchanged.
        switch (name) {
            case "Cinematic" -> { contrast = 1.12; saturation = 1.02; vignette = 0.42; bloom = 0.7;
                tint = 0xFFE6CC; tintAmount = 0.10; godRays = 1.0; volumetricFog = 0.7;
                sunGlow = 0.75; sunsetIntensity = 0.9; }
            case "Golden Hour" -> { sunWarmth = 1.0; sunsetIntensity = 1.0; sunsetColor = 0xFF8A3D;
                horizonTint = 0xFFD2A6; horizonTintAmount = 0.35; tint = 0xFFD9A8; tintAmount = 0.18;
                bloom = 0.65; sunGlow = 0.85; sunSize = 0.55; godRays = 1.0; }
            case "Fantasy" -> { saturation = 1.20; contrast = 1.0; bloom = 0.75; zenithTint = 0x6E7BFF;
                zenithTintAmount = 0.35; horizonTint = 0xFFC9EC; horizonTintAmount = 0.30;
                waterTint = 0x2FC4D2; waterClarity = 0.60; aurora = 0.6;
                starDensity = 0.80; starBrightness = 0.9;
                milkyWay = 1.0; shootingStars = 0.9;
                coloredLightStrength = 1.30; emissiveGlow = 0.8; }
            case "Moody" -> { saturation = 0.80; contrast = 1.10; vignette = 0.40; fogDensity = 0.50;
                volumetricFog = 0.85; skyClouds = 0.95;
                zenithTint = 0x6C7A8A; zenithTintAmount = 0.35;
                horizonTint = 0xA9B3BD; horizonTintAmount = 0.35;
                waterTint = 0x2E5F72; sunWarmth = 0.4; tint = 0xDCE8FF; tintAmount = 0.08;
                bloom = 0.4; }
            case "Clear" -> { bloom = 0.30; vignette = 0.10; fogDensity = 0.05; groundFog = false; volumetricFog = 0.0;
                contrast = 1.06; saturation = 1.10; waterClarity = 0.70; tintAmount = 0.0;
                godRays = 0.5; nightBrightness = 0.55; }
            case "Vanilla+" -> { bloom = 0.25; contrast = 1.0; saturation = 1.03; vignette = 0.10; tintAmount = 0.0;
                fogDensity = 0.10; volumetricFog = 0.0; zenithTintAmount = 0.0; horizonTintAmount = 0.0;
                sunWarmth = 0.4; waveHeight = 0.6; rtShadows = 0.75; skyClouds = 0.0; vanillaClouds = true;
                milkyWay = 0.4; shootingStars = 0.3; nightBrightness = 0.55; }
            case "Performance" -> { godRays = 0.0; volumetricFog = 0.0; skyClouds = 0.0; vanillaClouds = true;
                ambientOcclusion = 0.4; bloom = 0.35; }
            default -> { }
        }
        // Stores the normalised name, so the Preset choice shows Fantasy after Dreamy is chosen.
        this.preset = name;
    }

    /**
     * The flag is changed before the pack sync, so static queries react at once while the pack
     * change runs later on the client thread.
     */
    @Override public void onEnable()  { active = true;  syncPack(true);  }
    @Override public void onDisable() { active = false; syncPack(false); }

    /**
     * Does nothing if there is no client or repository yet. Runtime errors raised while scheduling
     * are logged instead of propagating into enable or disable.
     */
    private static void syncPack(boolean on) {
        try {
            final Minecraft client = Minecraft.getInstance();
            if (client == null || client.getResourcePackRepository() == null) return;

            // The repository work is queued on the client thread, so it runs after this method
            // returns.
            client.execute(() -> {
                var repository = client.getResourcePackRepository();
                // Takes the first available id that contains PACK_NAME, and returns with a warning
                // if none matches.
                String id = repository.getAvailableIds().stream()
                        .filter(p -> p.contains(PACK_NAME))
                        .findFirst().orElse(null);
                if (id == null) {
                    BravoVan.LOGGER.warn("Vayxo Shaders: built-in pack {} not found", PACK_NAME);
                    return;
                }
                boolean selected = repository.getSelectedIds().contains(id);
                // Nothing changes when the pack is already in the requested state, which avoids a
                // needless resource reload.
                if (selected == on) return;
                if (on) repository.addPack(id); else repository.removePack(id);
                // Applies the changed selection to the client's options once the pack has been
                // added or removed.
                client.options.updateResourcePacks(repository);

            });
        } catch (RuntimeException e) {
            BravoVan.LOGGER.error("Vayxo Shaders: couldn't switch the shader pack", e);
        }
    }

    /**
     * If registering the built-in pack fails at runtime, the failure is logged and the tick
     * handler is still registered.
     */
    public static void registerPack() {
        try {

            net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("velo-client").ifPresent(container ->

                    net.fabricmc.fabric.api.resource.v1.ResourceLoader.registerBuiltinPack(
                            net.minecraft.resources.Identifier.fromNamespaceAndPath("velo-client", PACK_NAME),
                            container,
                            net.minecraft.network.chat.Component.literal("Vayxo Shaders"),
                            net.fabricmc.fabric.api.resource.v1.pack.PackActivationType.NORMAL));
        } catch (RuntimeException e) {
            BravoVan.LOGGER.warn("Vayxo Shaders: the built-in shader pack can't be registered on this launcher ({})",
                    e.getMessage());
        }

        // Every end of a client tick calls clientTick, which drives the one-time pack sync and the
        // light ticking.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(client -> clientTick());
    }

    /**
     * Slider from 0 to max, shown as a whole percentage, so 1.5 shows "150%".
     */
    private static ConfigField percent(String label, double max, DoubleSupplier get, DoubleConsumer set) {
        return new ConfigField.SliderField(label, 0.0, max, get, set,
                v -> String.format("%.0f%%", v * 100.0));
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> f = new ArrayList<>();
        // Picking a preset goes through applyPreset, which overwrites most of the fields edited by
        // the controls below.
        f.add(new ConfigField.ChoiceField("Preset", PRESETS, () -> preset, this::applyPreset));

        f.add(new ConfigField.HeaderField("Water"));
        f.add(new ConfigField.ToggleField("Shader Water", () -> water, v -> water = v));
        f.add(percent("Wave Height", 2.0, () -> waveHeight, v -> waveHeight = v));
        f.add(percent("Reflections",  1.0, () -> reflections,  v -> reflections = v));
        f.add(percent("Water Clarity", 1.0, () -> waterClarity, v -> waterClarity = v));
        // Colour setters keep only the low 24 bits, so any alpha in the picked value is dropped
        // before packing.
        f.add(new ConfigField.ColorField("Water Color", () -> waterTint, v -> waterTint = v & 0xFFFFFF, false));

        // A rendering reload is requested only when the value really changes while the module is
        // active. Re-selecting the same value, or editing while disabled, does not reload.
        f.add(new ConfigField.ToggleField("Shader Lava", () -> shaderLava, v -> {
            boolean changed = shaderLava != v;
            shaderLava = v;

            if (changed && active) PerformanceBoostModule.reloadRendering();
        }));

        f.add(new ConfigField.HeaderField("Light"));
        f.add(percent("Lighting", 1.5, () -> lighting, v -> lighting = v));
        f.add(percent("Sun Warmth", 1.0, () -> sunWarmth, v -> sunWarmth = v));
        f.add(percent("Waving Plants", 1.0, () -> wavingPlants, v -> wavingPlants = v));
        f.add(percent("Night Brightness", 1.0, () -> nightBrightness, v -> nightBrightness = v));
        f.add(new ConfigField.ColorField("Torch Light Color", () -> blockLight, v -> blockLight = v & 0xFFFFFF, false));
        f.add(percent("Torch Light Tint", 1.0, () -> blockLightStrength, v -> blockLightStrength = v));
        f.add(percent("Glowing Light Sources & Mobs", 1.0, () -> emissiveGlow, v -> emissiveGlow = v));
        f.add(percent("Redstone Glow", 1.0, () -> redstoneGlow, v -> redstoneGlow = v));

        f.add(new ConfigField.HeaderField("Glass"));

        // Uses the same rule as Shader Lava: a reload happens only on a real change while the
        // module is active.
        f.add(new ConfigField.ToggleField("Glass Reflections", () -> glassReflections, v -> {
            boolean changed = glassReflections != v;
            glassReflections = v;

            if (changed && active) PerformanceBoostModule.reloadRendering();
        }));
        f.add(percent("Glass Transparency", 1.0, () -> glassClarity, v -> glassClarity = v));

        f.add(new ConfigField.HeaderField("Ray-Traced Light"));
        // Turning this on alone does nothing without Sodium, because shadowMapActive also requires
        // Sodium to be loaded.
        f.add(new ConfigField.ToggleField("Sun Shadow Map (Sodium)", () -> shadowMap, v -> shadowMap = v));
        f.add(new ConfigField.ToggleField("Player & Mob Shadows", () -> entityShadows, v -> entityShadows = v));
        f.add(percent("Shadow Strength", 1.0, () -> rtShadows, v -> rtShadows = v));
        f.add(percent("Ambient Occlusion", 1.0, () -> ambientOcclusion, v -> ambientOcclusion = v));
        f.add(new ConfigField.ToggleField("Colored Block Light", () -> coloredLights, v -> coloredLights = v));
        f.add(percent("Colored Light Strength", 2.0, () -> coloredLightStrength, v -> coloredLightStrength = v));
        f.add(new ConfigField.ToggleField("Handheld Light", () -> handheldLights, v -> handheldLights = v));
        f.add(percent("Sunlight & Shade Colors", 1.5, () -> sunLight, v -> sunLight = v));
        f.add(percent("God Rays", 1.5, () -> godRays, v -> godRays = v));
        f.add(percent("Volumetric Fog", 1.0, () -> volumetricFog, v -> volumetricFog = v));

        f.add(new ConfigField.HeaderField("Fog"));
        f.add(percent("Fog Density", 1.0, () -> fogDensity, v -> fogDensity = v));
        f.add(new ConfigField.ToggleField("Ground Fog", () -> groundFog, v -> groundFog = v));
        f.add(percent("Fog Takes Sky Color", 1.0, () -> fogSkyBlend, v -> fogSkyBlend = v));

        f.add(new ConfigField.HeaderField("Sky"));
        f.add(new ConfigField.ToggleField("Shader Sky", () -> sky, v -> sky = v));
        f.add(new ConfigField.ColorField("Sky Color", () -> zenithTint, v -> zenithTint = v & 0xFFFFFF, false));
        f.add(percent("Sky Color Strength", 1.0, () -> zenithTintAmount, v -> zenithTintAmount = v));
        f.add(new ConfigField.ColorField("Horizon Color", () -> horizonTint, v -> horizonTint = v & 0xFFFFFF, false));
        f.add(percent("Horizon Color Strength", 1.0, () -> horizonTintAmount, v -> horizonTintAmount = v));
        f.add(new ConfigField.ColorField("Sunset Color", () -> sunsetColor, v -> sunsetColor = v & 0xFFFFFF, false));
        f.add(percent("Sunset Intensity", 1.0, () -> sunsetIntensity, v -> sunsetIntensity = v));
        f.add(percent("Sun Size", 1.0, () -> sunSize, v -> sunSize = v));
        f.add(percent("Sun Glow", 1.0, () -> sunGlow, v -> sunGlow = v));
        f.add(percent("Moon Size", 1.0, () -> moonSize, v -> moonSize = v));
        f.add(percent("Star Brightness", 1.0, () -> starBrightness, v -> starBrightness = v));
        f.add(percent("Star Density", 1.0, () -> starDensity, v -> starDensity = v));
        f.add(percent("Milky Way", 1.0, () -> milkyWay, v -> milkyWay = v));
        f.add(percent("Shooting Stars", 1.0, () -> shootingStars, v -> shootingStars = v));
        f.add(percent("Aurora", 1.0, () -> aurora, v -> aurora = v));
        f.add(percent("Shader Clouds", 1.0, () -> skyClouds, v -> skyClouds = v));
        f.add(new ConfigField.ToggleField("Vanilla Block Clouds", () -> vanillaClouds, v -> vanillaClouds = v));

        f.add(new ConfigField.HeaderField("Post Processing"));
        f.add(percent("Bloom", 1.5, () -> bloom, v -> bloom = v));
        f.add(percent("Exposure", 2.0, () -> exposure, v -> exposure = v));
        f.add(percent("Contrast", 2.0, () -> contrast, v -> contrast = v));
        f.add(percent("Saturation", 2.0, () -> saturation, v -> saturation = v));
        f.add(percent("Vignette", 1.0, () -> vignette, v -> vignette = v));
        f.add(new ConfigField.ColorField("Color Tint", () -> tint, v -> tint = v & 0xFFFFFF, false));
        f.add(percent("Tint Strength", 1.0, () -> tintAmount, v -> tintAmount = v));
        return f;
    }
}
