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

    private static Data data() {
        return ConfigManager.load("social", Data.class, new Data(true, true));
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
