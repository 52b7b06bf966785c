/*
 * Turns an icon key into the texture id of its file under the velo-client namespace, building each
 * id once and caching it in a concurrent map.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/** The menu's icon set: one 1024x1024 texture per key under {@code textures/icon/nav/}. */
@Environment(EnvType.CLIENT)
public final class VeloNavIcons {

    private static final Map<String, class_2960> IDS = new ConcurrentHashMap<>();

    private VeloNavIcons() {
    }

    public static class_2960 of(String key) {
        // computeIfAbsent builds the id on a key's first call; for example, key "home" gives
        // textures/icon/nav/home.png.
        return IDS.computeIfAbsent(key, k -> class_2960.method_60655("velo-client", "textures/icon/nav/" + k + ".png"));
    }
}
