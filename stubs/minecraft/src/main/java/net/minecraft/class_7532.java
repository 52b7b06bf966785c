// Stand-in for the host game's net.minecraft.class_7532 (PlayerSkinDrawer): no renderer; a drawn face counts as one
// shape in the launcher's DrawLog.
package net.minecraft;

import net.minecraft.client.main.DrawLog;

public class class_7532 {
    /** draw(context, skinTextures, x, y, size, color) */
    public static void method_44443(class_332 context, class_8685 skin, int x, int y, int size, int color) { DrawLog.shape(); }

    /** draw(context, skinTextures, x, y, size) */
    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) { DrawLog.shape(); }
}
