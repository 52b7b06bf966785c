package net.bravovan.velo.client.profile;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.profile.ModuleStateStore;
import net.bravovan.velo.profile.VeloProfileManager;
import net.bravovan.velo.profile.VeloProfileManager.Profile;

/** Moves the live client state (modules, their settings, HUD places) into and out of profiles. */
@Environment(EnvType.CLIENT)
public final class VeloProfileStore {

    private VeloProfileStore() {}

    /** Saves the live state as the active profile (written on the next flush). */
    public static void saveActive() {
        // The capture is named after the active profile, so saving replaces that profile rather
        // than adding a new one.
        VeloProfileManager.save(capture(VeloProfileManager.activeName()));
    }

    /** The live state as a profile of that name. */
    public static Profile capture(String name) {
        Map<String, float[]> hud = new LinkedHashMap<>();
        for (Module module : ModuleRegistry.all()) {
            if (module instanceof HudModule element) {
                HudPosition p = element.position();
                // Each HUD module id maps to four floats: x fraction, y fraction, scale, and
                // placed as 1 or 0, because the array holds only floats.
                hud.put(module.id(), new float[] {p.xFraction(), p.yFraction(), p.scale(), p.placed() ? 1F : 0F});
            }
        }
        return new Profile(name, ModuleStateStore.captureAll(), hud);
    }

    /** Puts a profile's states, settings and HUD places into the live modules. */
    public static void applyToLive(Profile profile) {
        ModuleStateStore.applyAll(profile.modules());
        // A profile without a HUD map still restores module states and settings. The HUD places
        // are then left as they are.
        if (profile.hud() == null) return;
        for (Module module : ModuleRegistry.all()) {
            float[] saved = profile.hud().get(module.id());
            // Same layout as the redstone panels: x, y, scale, placed flag.
            if (module instanceof HudModule element && saved != null && saved.length >= 4) {
                element.position().set(saved[0], saved[1]);
                element.position().setScale(saved[2]);
                // Any value above 0.5 counts as placed, which matches the 1 or 0 that capture
                // writes.
                element.position().setPlaced(saved[3] > 0.5F);
            }
        }
    }
}
