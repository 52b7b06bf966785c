/*
 * Holds two client-side toggles for TNT scenes and exposes them through static checks that other
 * code can call without holding a reference to the module. The constructor records itself in a
 * static field, and each check combines that instance's enabled state with one toggle, so both
 * read false until the module is built and enabled.
 */
package net.bravovan.velo.client.modules.performance;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Two options for TNT-heavy scenes such as farms and cannons:
 *
 * <ul>
 *   <li>Merging stacked TNT explosion effects
 *   <li>Reusing TNT block models
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class TntOptimizerModule extends AbstractModule implements Configurable {
    private static TntOptimizerModule instance;

    private boolean mergeExplosions = true;
    private boolean reuseModels = true;

    public TntOptimizerModule() {
        super("tnt-optimizer", "TNT Optimizer",
            "For TNT farms and cannons: merges stacked explosion effects and reuses TNT block models. Off by default.",
            ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, false);
        // The most recently constructed module is the one the static checks read.
        instance = this;
    }

    public static boolean mergeExplosions() {
        TntOptimizerModule m = instance;
        return m != null && m.isEnabled() && m.mergeExplosions;
    }

    public static boolean reuseModels() {
        TntOptimizerModule m = instance;
        return m != null && m.isEnabled() && m.reuseModels;
    }

    @Override
    public List<ConfigField> configFields() {
        // Each field reads and writes the same boolean the static checks use, so a change applies
        // from the next call.
        return List.of(
            new ConfigField.ToggleField("Merge Explosion Effects", () -> mergeExplosions, v -> mergeExplosions = v),
            new ConfigField.ToggleField("Reuse TNT Block Models", () -> reuseModels, v -> reuseModels = v)
        );
    }
}
