/*
 * Holds the settings for 1.7 / 1.8-style PvP animations and exposes them through static hooks.
 * Each hook returns its neutral value unless the registered instance exists and is enabled. tick()
 * must run once per client tick, because it recomputes the shared static blocking flag and fires
 * the block-hit swing. swordBlocking() and hideShield() therefore reflect the state from the last
 * tick. configFields() binds each UI control directly to an instance field through getter and
 * setter lambdas.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The 1.7 / 1.8 PvP animation options in one switchboard. Sword blocking and the
 * block-hit swing are updated from {@link #tick()}; the rest is read through the
 * static hooks below.
 */
@Environment(EnvType.CLIENT)
public final class OldAnimationsModule extends AbstractModule implements Configurable {

    /**
     * These strings must equal the case labels in tick(); any other value falls to the default
     * branch and turns blocking off.
     */
    private static final List<String> BLOCK_MODES =
            List.of("Off", "Shield In Offhand", "Use Key (Visual Only)");

    /**
     * Set by the constructor, so the most recently constructed module is the one every static hook
     * reads.
     */
    private static OldAnimationsModule instance;

    private boolean noCooldownDrop = true;
    /**
     * Kept to whole ticks by the slider's rounding setter, and divided by 6 in swingScale().
     */
    private double swingTicks = 6;
    private String blockMode = "Off";
    private boolean hideShield = true;
    private boolean swingWhileUsing = true;
    private boolean oldRod = true;
    private boolean oldBow = true;
    private boolean instantSneak = false;
    private boolean oldSneakHeight = false;
    private boolean fixedHurtTilt = true;

    /**
     * Written only by tick() and read by the hooks, so it holds the result from the latest tick.
     */
    private static boolean blocking;
    /**
     * Attack key state from the previous tick, used to detect a fresh press.
     */
    private static boolean attackWasDown;

    public OldAnimationsModule() {
        super("old-animations", "Old Animations",
                "1.7 / 1.8 animations: no cooldown hand drop, sword blocking, block-hitting, old rod and more.",
                ModuleCategory.PVP, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    /**
     * Returns null both when no module was constructed and when it is disabled, so each hook needs
     * a single null check.
     */
    private static OldAnimationsModule active() {
        OldAnimationsModule module = instance;
        return module != null && module.isEnabled() ? module : null;
    }

    /** Sword-blocking detection + the block-hit swing, once per client tick. */
    public static void tick() {
        OldAnimationsModule module = active();
        class_1309 player = PvpCompat.localPlayer();
        // Clearing the flag here keeps the hooks from reporting blocking after the module is
        // switched off or the player is gone.
        if (module == null || player == null) {
            blocking = false;
            return;
        }
        class_1799 main = PvpCompat.mainHand(player);
        class_1799 off = PvpCompat.offHand(player);
        boolean sword = PvpCompat.isSword(main);

        // "Shield In Offhand" needs a sword in the main hand and a shield in the off hand, with
        // method_6115() true and the active item being that same off-hand stack by reference. "Use
        // Key" needs a sword and the use key held, with either method_6115() false or a shield as
        // the active item.
        blocking = switch (module.blockMode) {
            case "Shield In Offhand" -> sword && PvpCompat.isShield(off)
                    && player.method_6115() && PvpCompat.activeItem(player) == off;
            case "Use Key (Visual Only)" -> sword && OldAnimationsInput.useDown()
                    && (!player.method_6115() || PvpCompat.isShield(PvpCompat.activeItem(player)));
            default -> false;
        };

        // Block-hitting: a fresh press of the attack key swings the hand even while
        // an item is in use or the sword is blocking.
        boolean attackDown = OldAnimationsInput.attackDown();
        // Fires only on the tick where the key goes from up to down, so holding the key swings
        // once rather than every tick.
        if (module.swingWhileUsing && attackDown && !attackWasDown
                && (player.method_6115() || blocking)) {
            OldAnimationsInput.localSwing();
        }
        // Stored after the check so that the next tick compares against this tick's state.
        attackWasDown = attackDown;
    }

    // ---- hooks --------------------------------

    /** Whether the hand skips the attack cooldown drop. */
    public static boolean noCooldownDrop() {
        OldAnimationsModule module = active();
        return module != null && module.noCooldownDrop;
    }

    /** Swing duration relative to vanilla's 6 ticks; 1 when the module is off. */
    public static float swingScale() {
        OldAnimationsModule module = active();
        // Example: 12 ticks gives 2.0, the default of 6 gives 1.0, and the minimum of 2 gives
        // about 0.33.
        return module == null ? 1f : (float) (module.swingTicks / 6.0);
    }

    public static boolean swordBlocking() {
        // Also checks active(), because the static flag keeps its last value until tick() runs
        // again.
        return active() != null && blocking;
    }

    public static boolean hideShield() {
        OldAnimationsModule module = active();
        // Hides the shield only while sword-blocking, even when the option is on.
        return module != null && blocking && module.hideShield;
    }

    public static boolean instantSneak() {
        OldAnimationsModule module = active();
        return module != null && module.instantSneak;
    }

    public static boolean oldSneakHeight() {
        OldAnimationsModule module = active();
        return module != null && module.oldSneakHeight;
    }

    public static boolean fixedHurtTilt() {
        OldAnimationsModule module = active();
        return module != null && module.fixedHurtTilt;
    }

    /** Pose offsets for a held fishing rod or bow, or null when no override applies. */
    public static float[] oldItemPose(Object stack) {
        OldAnimationsModule module = active();
        // An argument that is not a class_1799 yields null, just like an item with no override.
        if (module == null || !(stack instanceof class_1799 item)) {
            return null;
        }
        // Rod is tested before bow, so an item that matches both gets the rod pose.
        if (module.oldRod && PvpCompat.isFishingRod(item)) {
            return new float[] {0.05f, 0.02f, -0.08f, -8f};
        }
        if (module.oldBow && PvpCompat.isBow(item)) {
            return new float[] {-0.04f, -0.03f, 0f, 6f};
        }
        return null;
    }

    @Override
    public List<ConfigField> configFields() {
        // The swing slider runs from 2 to 40 and rounds to whole ticks, and its label adds
        // "(vanilla)" at exactly 6.
        return List.of(
                new ConfigField.ToggleField("1.8 Swing (No Cooldown Hand Drop)", () -> noCooldownDrop, v -> noCooldownDrop = v),
                new ConfigField.SliderField("Swing Duration (ticks)", 2.0, 40.0,
                        () -> swingTicks, v -> swingTicks = Math.round(v),
                        v -> (int) Math.round(v) + (Math.round(v) == 6 ? " (vanilla)" : "")),
                new ConfigField.ChoiceField("1.7 Sword Blocking", BLOCK_MODES, () -> blockMode, v -> blockMode = v),
                new ConfigField.ToggleField("Hide Shield While Sword-Blocking", () -> hideShield, v -> hideShield = v),
                new ConfigField.ToggleField("Swing While Using Items (Block-Hit)", () -> swingWhileUsing, v -> swingWhileUsing = v),
                new ConfigField.ToggleField("Old Fishing Rod Position", () -> oldRod, v -> oldRod = v),
                new ConfigField.ToggleField("Old Bow Position", () -> oldBow, v -> oldBow = v),
                new ConfigField.ToggleField("Instant Sneak Camera", () -> instantSneak, v -> instantSneak = v),
                new ConfigField.ToggleField("1.8 Sneak Eye Height", () -> oldSneakHeight, v -> oldSneakHeight = v),
                new ConfigField.ToggleField("Classic Hurt Shake (Same Side Every Hit)", () -> fixedHurtTilt, v -> fixedHurtTilt = v));
    }
}
