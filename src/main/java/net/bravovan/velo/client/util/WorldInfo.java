package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4184;

/** The camera's facing and the view distance, for HUD elements that show them. */
@Environment(EnvType.CLIENT)
public final class WorldInfo {

    private WorldInfo() {}

    /** The camera rotation {yaw, pitch} in degrees. */
    public static float[] rotation() {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        // A new array each call, so the caller may keep or change it. Index 0 is yaw, 1 is pitch.
        return new float[] {camera.method_19330(), camera.method_19329()};
    }

    /** The render distance in chunks, as the game applies it. */
    public static int renderDistance() {
        return class_310.method_1551().field_1690.method_38521();
    }
}
