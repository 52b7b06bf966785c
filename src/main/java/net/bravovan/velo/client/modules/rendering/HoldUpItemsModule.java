/*
 * Cosmetic client module that rendering code queries through the static armPitch call to decide
 * whether to force an arm's pitch in third person. The constructor stores itself in the static
 * instance, so the query reads whichever module object was built last. configFields exposes the
 * same fields the query reads, and its lambdas write straight into them. A NaN result means the
 * arm is left as animated.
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
 * Holds your arm (or both arms) straight out in front, zombie-style, in third person.
 */
@Environment(EnvType.CLIENT)
public final class HoldUpItemsModule extends AbstractModule implements Configurable {
    /**
     * Choices are stored as these exact strings and armPitch compares against literals, so any
     * arms value other than "Both Arms" behaves as the item-hand mode, and any who value other
     * than "Only Me" behaves as everyone.
     */
    private static final List<String> ARMS = List.of("Item Hand", "Both Arms");
    private static final List<String> WHO = List.of("Only Me", "Everyone");

    private static HoldUpItemsModule instance;

    private String arms = "Item Hand";
    private String who = "Only Me";
    private boolean followLook = true;
    private boolean onlyWithItem = true;
    private double lift = 90;

    public HoldUpItemsModule() {
        super("hold-up-items", "Hold Up Items",
                "Holds your item arm (or both arms) straight out in front, zombie-style, in third person.",
                ModuleCategory.RENDERING, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    /**
     * The pitch to force onto an arm, or NaN to leave the arm alone. Other players' arms are only
     * raised when "Show On" is set to everyone, and no arm is raised while swinging.
     */
    public static float armPitch(boolean self, boolean mainArm, boolean itemHere, boolean anyItem, float headPitch,
            boolean swinging) {
        HoldUpItemsModule m = instance;
        // The null check covers calls made before the module is constructed.
        if (m == null || !m.isEnabled() || swinging || (!self && "Only Me".equals(m.who))) return Float.NaN;
        // With "Both Arms", every arm is raised when the item requirement is off or either hand
        // holds something. Otherwise only the arm holding an item is raised, or, with the
        // requirement off, only the main arm.
        boolean hold = "Both Arms".equals(m.arms) ? (!m.onlyWithItem || anyItem) : (m.onlyWithItem ? itemHere : mainArm);
        if (!hold) return Float.NaN;
        // lift is in degrees and becomes a negative radian pitch, so 90 gives about -1.571. With
        // followLook and a head pitch of 0.5, the result is -1.571 + 0.4 = -1.171.
        float pitch = (float) -Math.toRadians(m.lift);
        if (m.followLook) pitch += headPitch * 0.8f;
        return pitch;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Arms", ARMS, () -> arms, v -> arms = v),
                new ConfigField.ChoiceField("Show On", WHO, () -> who, v -> who = v),
                new ConfigField.ToggleField("Only While Holding An Item", () -> onlyWithItem, v -> onlyWithItem = v),
                new ConfigField.ToggleField("Arms Follow Where You Look", () -> followLook, v -> followLook = v),
                new ConfigField.SliderField("Arm Height", 45, 120, () -> lift, v -> lift = Math.round(v), v -> (int) Math.round(v) + "°"));
    }
}
