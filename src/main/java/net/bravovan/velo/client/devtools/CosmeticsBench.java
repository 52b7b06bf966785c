package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_5498;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.module.ModuleRegistry;

/** Cosmetics bench: {@code -Dvelo.benchCosmetics=wings,aura,cape} sets the wings, aura and cape previews (comma separated; "none" sets nothing,
 *  "off" hides wearables and disables the cosmetics modules). After 20 ticks the camera is kept in third person. */
@Environment(EnvType.CLIENT)
public final class CosmeticsBench {
    private CosmeticsBench() {}

    private static int ticks;
    /** Set by the "off" bench mode to hide wearables. */
    public static volatile boolean hideWear = false;

    /**
     * Registers nothing when velo.benchCosmetics is unset. The spec is split once here, and each
     * tick reuses the parts.
     */
    public static void register() {
        final String spec = System.getProperty("velo.benchCosmetics");
        if (spec == null) return;
        final String[] parts = spec.split(",");
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            // Ticks count only while a player exists, so time spent on the title screen does not
            // advance the schedule.
            ticks++;
            // The "off" and preview branches exclude each other and both run once, on tick 40, so
            // the previews and module changes are never re-applied.
            if (ticks == 40 && spec.equals("off")) {
                hideWear = true;
                for (String id : new String[]{"wings-cosmetics", "aura-cosmetics", "cape-cosmetics", "wear-cosmetics", "bodywear", "pets"})
                    ModuleRegistry.get(id).ifPresent(m -> m.setEnabled(false));
            }
            if (ticks == 40 && !spec.equals("none") && !spec.equals("off")) {
                // Empty positions are skipped, so ",ember" sets only the aura preview. Each part
                // is trimmed before use.
                if (parts.length > 0 && !parts[0].isBlank()) WingsManager.setPreview(parts[0].trim());
                if (parts.length > 1 && !parts[1].isBlank()) AuraManager.setPreview(parts[1].trim());
                if (parts.length > 2 && !parts[2].isBlank()) {
                    // The cape library is loaded before the lookup. Cape names match without
                    // regard to case, the first match wins, and if nothing matches the cape is
                    // left alone.
                    CapeManager.loadLibrary();
                    CapeManager.library().values().stream().filter(d -> d.name().equalsIgnoreCase(parts[2].trim()))
                            .findFirst().ifPresent(CapeManager::setPreviewOverride);
                }
            }
            final String shot = System.getProperty("velo.benchShot");
            // When velo.benchShot is set, ticks 200 and 202 run empty bodies.
            if (shot != null && ticks == 200) { }
            if (shot != null && ticks == 202) {
            }
            // Keep the camera in third person so the cosmetics are in view.
            if (ticks >= 20) client.field_1690.method_31043(class_5498.field_26665);
        });
    }
}
