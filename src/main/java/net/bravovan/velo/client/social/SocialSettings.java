package net.bravovan.velo.client.social;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.ConfigManager;

/** The friends and party preferences (config "social"): a party voice group, and a sound for party chat. */
@Environment(EnvType.CLIENT)
public final class SocialSettings {
    private SocialSettings() {}

    @Environment(EnvType.CLIENT)
    private record Data(boolean voiceGroup, boolean sound) {}

    /**
     * Both fields are volatile so every thread sees the latest cache. A race costs at most an
     * extra config load.
     */
    private static volatile Data cached;
    private static volatile long cachedAt;

    /** Re-read at most every two seconds: the party code asks every tick. */
    private static Data data() {
        long now = System.currentTimeMillis();
        Data d = cached;
        // A null cache forces the first load. When the config is missing, both options default to
        // on.
        if (d == null || now - cachedAt > 2_000) {
            d = ConfigManager.load("social", Data.class, new Data(true, true));
            cached = d;
            cachedAt = now;
        }
        return d;
    }

    /** Put the party in one Simple Voice Chat group. */
    public static boolean voiceGroup() {
        return data().voiceGroup();
    }

    /** Play a sound for others' party messages. */
    public static boolean sound() {
        return data().sound();
    }
}
