// Stand-in for the host game's net.minecraft.class_761 (WorldRenderer): counts the reloads it is asked for.
package net.minecraft;

/**
 * Reload and drawBox only count calls; the game rebuilds meshes and draws boxes.
 */
public class class_761 {
    /** How often reload() was called. */
    public int reloads;

    /** reload(): rebuild every chunk mesh. */
    public void method_3279() { reloads++; }

    /** The sections scheduleChunkRender was asked to rebuild, as {x, y, z, important}. */
    public final java.util.List<int[]> scheduled = new java.util.ArrayList<>();

    /** scheduleChunkRender(x, y, z, important) */
    private void method_3295(int x, int y, int z, boolean important) { scheduled.add(new int[] {x, y, z, important ? 1 : 0}); }

    /** How many boxes the static drawBox helpers were asked to draw (the stand-in draws nothing). */
    public static int boxes;

    /** drawBox(matrices, consumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, a): the filled form */
    public static void method_3258(class_4587 m, class_4588 v, double x1, double y1, double z1, double x2, double y2, double z2,
            float r, float g, float b, float a) { boxes++; }

    /** drawBox(matrices, consumer, box, r, g, b, a): the outline form */
    public static void method_22982(class_4587 m, class_4588 v, class_238 box, float r, float g, float b, float a) { boxes++; }

    /** The packed light every position reports: stored (full bright unless a test sets it). */
    public static int lightmap = 0xF000F0;

    /** getLightmapCoordinates(world, pos) */
    public static int method_23794(class_638 world, class_2338 pos) { return lightmap; }
}
