package net.bravovan.velo.client.cosmetics;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Whether a cosmetic part ("cape", "cosmetics", "glow", "pets"...) is hidden for a player. The test
 * is installed by whoever decides (a replay clip's hidden parts); it always receives the dashed
 * uuid form, whichever form the caller had.
 */
@Environment(EnvType.CLIENT)
public final class CosmeticHide {
    /** (dashed uuid, part) -> hidden. Nothing is hidden until a test is set. */
    public static volatile BiPredicate<String, String> test = (uuid, part) -> false;

    private CosmeticHide() {}

    public static boolean hidden(UUID uuid, String part) {
        return uuid != null && test.test(uuid.toString(), part);
    }

    /** Takes the uuid dashed or dashless. */
    public static boolean hidden(String uuid, String part) {
        if (uuid == null) return false;
        String key = uuid.toLowerCase(Locale.ROOT);
        // A 32-character string with no dashes is taken as the dashless form and regrouped
        // 8-4-4-4-12. The test then gets the same key that UUID.toString() gives. Any other string
        // is passed on lowercased but otherwise unchanged.
        if (key.length() == 32 && key.indexOf('-') < 0) {
            key = key.substring(0, 8) + "-" + key.substring(8, 12) + "-" + key.substring(12, 16) + "-"
                    + key.substring(16, 20) + "-" + key.substring(20);
        }
        return test.test(key, part);
    }
}
