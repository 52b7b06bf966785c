// Stand-in for LWJGL 2's GL11 under the stand-in 1.8.9 game, which has no renderer and so no GL context for the real
// class (nor an arm64 native): MixinWeaver points the mod's GL11 calls here. Only the calls the legacy code makes;
// it records the scissor box.
package net.minecraft.client.main;

public final class GL11 {
    public static final int GL_SCISSOR_TEST = 3089;
    /** Whether the scissor test is on, and the last box {x, y, w, h}. */
    public static boolean scissor;
    public static int[] scissorBox;

    private GL11() {}

    /**
     * Capabilities other than the scissor test are ignored here, while LWJGL enables any
     * capability in the current GL context.
     */
    public static void glEnable(int cap) { if (cap == GL_SCISSOR_TEST) scissor = true; }

    public static void glDisable(int cap) { if (cap == GL_SCISSOR_TEST) scissor = false; }

    public static void glScissor(int x, int y, int w, int h) { scissorBox = new int[]{x, y, w, h}; }
}
