/*
 * Holds block lights as one flat array of world-space records, eight floats each. collect turns
 * them into camera-relative records for the shader, up to MAX per call. colorOf maps a block id
 * string to an RGB triple by testing substrings in a fixed order. All state is static and shared
 * by every caller.
 */
package net.bravovan.velo.client.modules.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Collects block lights for the shader.
 */
@Environment(EnvType.CLIENT)
public final class VeloShaderLights {
    /**
     * collect writes up to MAX records of 8 floats, so its out array needs room for 256 floats.
     */
    public static final int MAX = 32;
    private static final int RADIUS = 14;
    private static final int SCAN_TICKS = 10;

    /**
     * collect reads this reference once into a local, so a swapped-in array cannot be mixed with
     * the old one mid-loop.
     */
    private static volatile float[] blockLights = new float[0];
    private static int tick;
    private static int heldCount;

    /** Max entity lights sent per frame. */
    public static final int MAX_ENTITIES = 16;

    private VeloShaderLights() {}

    public static void tick() {}

    /** Writes the block lights relative to the camera, 8 floats each; returns how many were written. */
    public static int collect(float[] out, double camX, double camY, double camZ, boolean handheld) {
        int count = 0;
        heldCount = count;

        float[] blocks = blockLights;
        // The loop stops at MAX lights or when fewer than 8 floats remain. A 20-float array yields
        // two lights, and its last 4 floats are ignored.
        for (int i = 0; i + 8 <= blocks.length && count < MAX; count++, i += 8) {
            int o = count * 8;
            // Subtracting the camera position in double precision before narrowing keeps distant
            // coordinates from losing precision in the offset.
            out[o] = (float) (blocks[i] - camX); out[o + 1] = (float) (blocks[i + 1] - camY);
            out[o + 2] = (float) (blocks[i + 2] - camZ);
            System.arraycopy(blocks, i + 3, out, o + 3, 5); // remaining per-light values copied as-is
        }
        return count;
    }

    public static int collectEntities(float[] out, double camX, double camY, double camZ) {
        int count = 0;
        return count;
    }

    /** Handheld light count from the last {@link #collect} call. */
    public static int lastHandheld() { return heldCount; }

    /**
     * The first matching test wins, so "soul_lantern" gets the soul blue rather than the torch
     * orange, and "redstone_torch" gets red. Each call returns a new array with components in
     * 0..1, and a null id throws.
     */
    static float[] colorOf(String id) {
        if (id.contains("soul")) return new float[]{0.35f, 0.85f, 1.0f};
        if (id.contains("redstone") || id.equals("redstone_lamp")) return new float[]{1.0f, 0.22f, 0.12f};
        if (id.contains("copper") && (id.contains("torch") || id.contains("lantern"))) return new float[]{0.45f, 1.0f, 0.55f};
        if (id.contains("sea_lantern") || id.contains("end_rod") || id.contains("beacon") || id.contains("conduit")) return new float[]{0.72f, 0.88f, 1.0f};
        if (id.contains("amethyst") || id.contains("crying_obsidian") || id.contains("respawn_anchor") || id.contains("portal") || id.contains("ender_chest") || id.contains("dragon")) return new float[]{0.72f, 0.38f, 1.0f};
        if (id.contains("sculk")) return new float[]{0.25f, 0.85f, 1.0f};
        if (id.equals("ochre_froglight")) return new float[]{1.0f, 0.85f, 0.45f};
        if (id.equals("verdant_froglight")) return new float[]{0.6f, 1.0f, 0.55f};
        if (id.equals("pearlescent_froglight")) return new float[]{1.0f, 0.68f, 0.95f};
        if (id.contains("glow_lichen")) return new float[]{0.55f, 1.0f, 0.85f};
        if (id.contains("lava") || id.contains("magma")) return new float[]{1.0f, 0.42f, 0.12f};
        if (id.contains("fire") || id.contains("campfire")) return new float[]{1.0f, 0.5f, 0.18f};
        if (id.contains("torch") || id.contains("lantern") || id.contains("candle") || id.contains("jack_o_lantern")) return new float[]{1.0f, 0.6f, 0.28f};
        if (id.contains("glowstone") || id.contains("shroomlight") || id.contains("cave_vines") || id.contains("glow_berries")) return new float[]{1.0f, 0.78f, 0.42f};
        // Ids that match no test get a warm white.
        return new float[]{1.0f, 0.86f, 0.68f};
    }
}
