// Stand-in for the host game's com.mojang.blaze3d.systems.RenderSystem: only what the client code names; no game logic.
package com.mojang.blaze3d.systems;

public class RenderSystem {

    private static final net.minecraft.class_12136 SAMPLERS = new net.minecraft.class_12136();

    public static net.minecraft.class_12136 getSamplerCache() { return SAMPLERS; }

    /** Blend state and shader colour as last set (the stand-in draws nothing). */
    public static boolean blend;
    public static Object[] blendFunc;
    public static final float[] shaderColor = {1F, 1F, 1F, 1F};

    public static void enableBlend() { blend = true; }

    public static void defaultBlendFunc() { blendFunc = null; }

    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.class_4535 srcColor,
            com.mojang.blaze3d.platform.GlStateManager.class_4534 dstColor,
            com.mojang.blaze3d.platform.GlStateManager.class_4535 srcAlpha,
            com.mojang.blaze3d.platform.GlStateManager.class_4534 dstAlpha) {
        blendFunc = new Object[] {srcColor, dstColor, srcAlpha, dstAlpha};
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }

    /** The render thread: stored, set by the launcher or a test (null: none yet). */
    public static Thread renderThread;
    /** isOnRenderThread() */
    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    /**
     * The device exists from class load, so tryGetDevice never gives null here, unlike the game
     * before startup.
     */
    private static final GpuDevice DEVICE = new GpuDevice();
    public static GpuDevice getDevice() { return DEVICE; }

    /** tryGetDevice(): the device, or null before it exists. */
    public static GpuDevice tryGetDevice() { return DEVICE; }
    /** How often the default uniforms were bound. */
    public static int uniformBinds;
    public static void bindDefaultUniforms(RenderPass pass) { uniformBinds++; }
}
