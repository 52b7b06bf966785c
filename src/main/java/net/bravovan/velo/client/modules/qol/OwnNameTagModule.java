/*
 * Exposes one static check that is true only when a module has been constructed and is enabled;
 * the constructor publishes itself into a volatile static field so the check can be read without a
 * module reference.
 */
package net.bravovan.velo.client.modules.qol;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Shows your own name tag in third person.
 */
@Environment(EnvType.CLIENT)
public final class OwnNameTagModule extends AbstractModule {

    private static volatile OwnNameTagModule instance;

    public OwnNameTagModule() {
        super("own-name-tag", "Own Name Tag",
                "See your own name tag - badge and name style included - in third person (F5).",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
    }

    /** True when your own nametag should be drawn. */
    public static boolean active() {
        // Reading the field once means the null check and isEnabled use the same instance.
        OwnNameTagModule m = instance;
        return m != null && m.isEnabled();
    }
}
