/*
 * Stores the user's choice to use an OG badge, whether they are eligible for it, and a thanked
 * flag, all under the og-badge config key. Reads go through a copy kept for two seconds, and each
 * setter writes a whole new record. The badge shows only when the user is both eligible and has
 * chosen to use it.
 */
package net.bravovan.velo.client.network;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.ConfigManager;

@Environment(EnvType.CLIENT)
public final class OgBadgeSetting {

    @Environment(EnvType.CLIENT)
    private record Data(boolean use, boolean eligible, boolean thanked) {}

    /**
     * This starts as null, so the first read always loads from config; cachedAt holds the
     * millisecond time of the last load or save.
     */
    private static volatile Data cached;
    private static volatile long cachedAt;

    private OgBadgeSetting() {
    }

    // Re-reads the stored setting at most every two seconds
    private static Data data() {
        long now = System.currentTimeMillis();
        Data d = cached;
        if (d == null || now - cachedAt > 2_000) {
            d = ConfigManager.load("og-badge", Data.class, new Data(false, false, false));
            cached = d;
            cachedAt = now;
        }
        return d;
    }

    /**
     * The cache is refreshed right after writing, so a read within two seconds sees the new value
     * without reloading it.
     */
    private static void save(Data d) {
        ConfigManager.save("og-badge", d);
        cached = d;
        cachedAt = System.currentTimeMillis();
    }

    public static boolean use() {
        return data().use();
    }

    public static void setUse(boolean use) {
        Data d = data();
        save(new Data(use, d.eligible(), d.thanked()));
    }

    public static boolean eligible() {
        return data().eligible();
    }

    static void setEligible(boolean eligible) {
        Data d = data();
        // Nothing is written when the value is unchanged, so calling this repeatedly with the same
        // flag does not touch the config file.
        if (d.eligible() != eligible) save(new Data(d.use(), eligible, d.thanked()));
    }

    public static boolean showing() {
        Data d = data();
        return d.eligible() && d.use();
    }
}
