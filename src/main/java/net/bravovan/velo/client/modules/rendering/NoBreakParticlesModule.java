/*
 * Particle code asks this module through two static checks whether to suppress particles from
 * finished block breaks and from ongoing mining. Each check is true only when the module has been
 * constructed, is enabled, and has its own toggle on. The two toggles are independent, both start
 * on, and configFields lets the settings screen flip them.
 */
package net.bravovan.velo.client.modules.rendering;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Gets rid of the particle bursts — both the one when a block finishes breaking and the constant
 * little sparkles while you mine it normally. Cleaner view, sounds untouched.
 */
@Environment(EnvType.CLIENT)
public final class NoBreakParticlesModule extends AbstractModule implements Configurable {
    /**
     * Set by the constructor, so both checks read the last module object built.
     */
    private static NoBreakParticlesModule instance;

    private boolean breakBurst = true;
    private boolean mining = true;

    public NoBreakParticlesModule() {
        super("no-break-particles", "No Break Particles",
                "Removes the particles when a block breaks and while you mine it - cleaner view, sounds stay.",
                ModuleCategory.RENDERING, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    /**
     * Returns false before construction, which leaves particles untouched when the module was
     * never created.
     */
    public static boolean hideBreak() {
        NoBreakParticlesModule m = instance;
        return m != null && m.isEnabled() && m.breakBurst;
    }

    /**
     * Mirrors hideBreak but uses the mining toggle, so either burst can be hidden without the
     * other.
     */
    public static boolean hideMining() {
        NoBreakParticlesModule m = instance;
        return m != null && m.isEnabled() && m.mining;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Block Break Particles", () -> breakBurst, v -> breakBurst = v),
                new ConfigField.ToggleField("Mining Particles", () -> mining, v -> mining = v));
    }
}
