/*
 * Exposes three toggles as static queries that hooks ask when a totem pops: hide the animation,
 * hide the particles, or drop the sound. Each query reads the single instance the constructor
 * registers and answers false until that instance exists and is enabled.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * No Totem Pop: hides the totem-of-undying animation (and optionally its particles)
 * when a totem pops - though you still hear it unless you mute the sound.
 */
@Environment(EnvType.CLIENT)
public final class NoTotemPopModule extends AbstractModule implements Configurable {

    private static NoTotemPopModule instance;

    /**
     * Defaults hide the animation and leave particles and sound untouched.
     */
    private boolean hideAnimation = true;
    private boolean hideParticles = false;
    private boolean muteSound = false;

    public NoTotemPopModule() {
        super("no-totem-pop", "No Totem Pop",
                "No totem flying into your face when one pops - you still hear it. Turn off the particles"
                        + " and the sound too if you like.",
                ModuleCategory.PVP, SafetyTag.CHECK_SERVER_RULES, false);
        instance = this;
    }

    /**
     * Shared gate for every query; it runs first so instance is non-null before its fields are
     * read.
     */
    private static boolean on() { return instance != null && instance.isEnabled(); }

    public static boolean hideAnimation() { return on() && instance.hideAnimation; }

    public static boolean hideParticles() { return on() && instance.hideParticles; }

    /** True when this would swallow a totem-pop sound (for the sound-engine hook). */
    public static boolean muteSound(String soundId) {
        // Matches by suffix, so an id in any namespace ending in 'item.totem.use' counts; a null
        // id never mutes.
        return on() && instance.muteSound && soundId != null && soundId.endsWith("item.totem.use");
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Hide Totem Animation", () -> hideAnimation, v -> hideAnimation = v),
                new ConfigField.ToggleField("Hide Totem Particles", () -> hideParticles, v -> hideParticles = v),
                new ConfigField.ToggleField("Mute Totem Sound", () -> muteSound, v -> muteSound = v));
    }
}
