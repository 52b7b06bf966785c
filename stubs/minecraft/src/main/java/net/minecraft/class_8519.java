// Stand-in for the host game's net.minecraft.class_8519 (RotatingCubeMapRenderer, the title panorama): no renderer;
// drawing counts as one shape in the launcher's DrawLog.
package net.minecraft;

import net.minecraft.client.main.DrawLog;

public class class_8519 {
    /** render(context, width, height, rotate) */
    public void method_25394(class_332 context, int width, int height, boolean rotate) { DrawLog.shape(); }
}
