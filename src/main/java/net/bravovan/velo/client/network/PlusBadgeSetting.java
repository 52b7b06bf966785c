/*
 * Reads and writes one show-badge flag under the plus-badge key, loading it fresh on every call
 * with no caching.
 */
package net.bravovan.velo.client.network;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.ConfigManager;

@Environment(EnvType.CLIENT)
public final class PlusBadgeSetting {

    @Environment(EnvType.CLIENT)
    private record Data(boolean show) {}

    private PlusBadgeSetting() {
    }

    /**
     * The flag defaults to true when nothing has been stored yet.
     */
    public static boolean show() {
        return ConfigManager.load("plus-badge", Data.class, new Data(true)).show();
    }

    public static void set(boolean show) {
        ConfigManager.save("plus-badge", new Data(show));
    }
}
