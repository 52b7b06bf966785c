/*
 * Maps a module id to the texture velo-client:textures/icon/module/<id>.png, caching one location
 * per id in a concurrent map so repeated lookups reuse it.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/** Module card icons: {@code textures/icon/module/<module id>.png}. */
@Environment(EnvType.CLIENT)
public final class ModuleIcons {

    private static final Map<String, class_2960> IDS = new ConcurrentHashMap<>();

    private ModuleIcons() {
    }

    public static class_2960 textureFor(String moduleId) {
        return IDS.computeIfAbsent(moduleId, id -> class_2960.method_60655("velo-client", "textures/icon/module/" + id + ".png"));
    }
}
