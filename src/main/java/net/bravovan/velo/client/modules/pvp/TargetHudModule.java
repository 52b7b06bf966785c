/*
 * Draws a draggable PvP panel for one opponent, showing name, head, distance, a health bar with an
 * absorption strip, the health numbers and a winning/losing verdict, with the opponent's armor and
 * held item to the right of the panel. target() chooses whom to show, and render() reads that
 * entity's values each frame and draws them at the given position. While the HUD editor sample is
 * active and nobody is targeted, fixed preview values are drawn instead. Between frames,
 * shownHealth and shownId carry the eased bar value and the entity it belongs to.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.PlayerHeads;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.pvp.CombatTracker;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Target HUD - PvP. Shows the opponent you're actually fighting: last one you
 * hit, kept visible for a few seconds, with health, armor, distance and a
 * "winning / losing" read off your own health. It's draggable (HUD editor); an
 * optional toggle also follows whoever you look at. The shown health eases
 * toward the real value so it doesn't snap.
 */
@Environment(EnvType.CLIENT)
public final class TargetHudModule extends AbstractModule implements HudModule, Configurable {

    private static final int WIDTH = 150;
    private static final int HEIGHT = 46;

    /**
     * Default placement as two fractions of the screen; the HUD editor moves the panel by changing
     * this object.
     */
    private final HudPosition position = new HudPosition(0.58f, 0.55f);

    private boolean showArmor = true;
    private boolean showDistance = true;
    private boolean showWinning = true;
    /**
     * Kept in seconds here and converted to ticks in target(); the slider stores only whole values
     * from 1 to 15.
     */
    private double holdSeconds = 4.0;
    private boolean showLookedAt = false;

    /** Smoothed health, shown so the bar eases instead of snapping. */
    private float shownHealth = -1f;
    /**
     * MIN_VALUE means no entity is displayed, so the next target always counts as a change and its
     * bar starts at its real health instead of sliding from the old one.
     */
    private int shownId = Integer.MIN_VALUE;

    public TargetHudModule() {
        super("target-hud", "Target HUD", "Shows the player you're fighting: health, armor, distance and who's winning.",
                ModuleCategory.PVP, SafetyTag.CHECK_SERVER_RULES, false);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    /** The opponent to show: last hit, or (toggled) the one you look at. */
    private class_1309 target() {
        // Hold time is converted at 20 per second and rounded, so 4.0 seconds asks CombatTracker
        // for a hit within the last 80.
        int recent = CombatTracker.recentTarget((int) Math.round(holdSeconds * 20));
        // The recent hit is used only if the id still resolves to a class_1309 that is an opponent
        // and passes method_5805(); otherwise the crosshair fallback may apply.
        if (recent != Integer.MIN_VALUE && PvpCompat.entityById(recent) instanceof class_1309 living
                && PvpCompat.isOpponent(living) && living.method_5805()) {
            return living;
        }
        if (!showLookedAt) {
            return null;
        }
        class_1309 looked = PvpCompat.crosshairPlayer();
        return looked != null && PvpCompat.isOpponent(looked) ? looked : null;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        class_310.method_1551();
        class_1309 self = PvpCompat.localPlayer();
        if (self == null) {
            return;
        }
        class_1309 target = target();
        boolean editing = HudSample.active();
        if (target == null && !editing) {
            // Resetting here makes the next opponent snap to its own health rather than ease from
            // a stale value.
            shownId = Integer.MIN_VALUE;
            return;                          // nothing to show until you fight someone
        }

        String name = target == null ? "Target" : PvpCompat.name(target);
        // Without a target, only the editor preview reaches this point, so it draws 14 of 20
        // health with 4 absorption at a distance of 3.1. The maximum is clamped to at least 1 so
        // the ratios below never divide by zero.
        float health = target == null ? 14f : target.method_6032();
        float max = target == null ? 20f : Math.max(1f, target.method_6063());
        float absorption = target == null ? 4f : target.method_6067();
        // The preview uses -1, which differs from MIN_VALUE, so entering the editor also snaps the
        // bar.
        int id = target == null ? -1 : target.method_5628();

        // Snap the displayed health when the target changes, otherwise ease toward it.
        if (id != shownId) {
            shownId = id;
            shownHealth = health;
        }
        // Each frame moves the bar a fraction of the remaining gap, between 0.25 and 1 of it. With
        // tickDelta 0.5 the factor is 0.3, so a bar at 20 heading to 10 shows 17.
        shownHealth += (health - shownHealth) * Math.min(1f, 0.25f + tickDelta * 0.1f);

        VeloDraw.shadow(context, x, y, WIDTH, HEIGHT, 8, 6, 2, 0x60000000);
        HudLook.panel(context, x, y, WIDTH, HEIGHT);

        // Head.
        if (target != null) {
            PlayerHeads.draw(context, PvpCompat.uuid(target).toString(), name, x + 6, y + 6, 34);
        } else {
            VeloDraw.fillRounded(context, x + 6, y + 6, 34, 34, 6, 0x40000000);
        }

        int textX = x + 46;
        HudLook.draw(context, name, textX, y + 6, 0xFFFFFFFF);

        // Distance, right-aligned.
        if (showDistance) {
            String distance = String.format(Locale.ROOT, "%.1fm",
                    target == null ? 3.1 : PvpCompat.distanceTo(target));
            int w = HudLook.measure(distance);
            HudLook.draw(context, distance, x + WIDTH - 6 - w, y + 6, 0xFFB8B8C8);
        }

        // Health bar (with absorption as a slimmer gold segment under it).
        int barX = textX;
        int barY = y + 19;
        int barW = 98;
        // Clamping keeps healing above max or a negative value inside the bar. At 14 of 20 the
        // ratio is 0.7, which picks the top colour band and a fill of round(98 × 0.7) = 69 pixels.
        float ratio = Math.max(0f, Math.min(1f, shownHealth / max));
        int barColor = ratio > 0.6f ? 0xFF6FE39A : ratio > 0.3f ? 0xFFFFC53D : 0xFFFF5555;
        VeloDraw.fillRounded(context, barX, barY, barW, 6, 3, 0x55000000);
        if (ratio > 0f) {
            // A width of at least 6 keeps a sliver visible at very low health, and a ratio of 0
            // draws only the dark track.
            VeloDraw.fillRounded(context, barX, barY, Math.max(6, Math.round(barW * ratio)), 6, 3, barColor);
        }
        if (absorption > 0f) {
            // Absorption is scaled against max health and capped at a full bar, so 4 of 20 gives a
            // 20-pixel strip.
            float absorbRatio = Math.min(1f, absorption / max);
            VeloDraw.fillRounded(context, barX, barY + 7, Math.max(4, Math.round(barW * absorbRatio)), 2, 1, 0xFFFFD84A);
        }

        // Numbers + winning/losing.
        String hp = String.format(Locale.ROOT, "%.1f", health)
                + (absorption > 0f ? String.format(Locale.ROOT, " +%.0f", absorption) : "");
        HudLook.draw(context, hp, textX, y + 30, 0xFFFFFFFF);
        if (showWinning) {
            float mine = self.method_6032() + self.method_6067();
            float theirs = health + absorption;
            // A 0.5 dead zone both ways, with absorption counted on each side, avoids flicker. For
            // example, 15 against 14.8 reads "Even".
            String verdict = mine > theirs + 0.5f ? "Winning" : mine + 0.5f < theirs ? "Losing" : "Even";
            int color = verdict.equals("Winning") ? 0xFF6FE39A : verdict.equals("Losing") ? 0xFFFF5555 : 0xFFFFC53D;
            int w = HudLook.measure(verdict);
            HudLook.draw(context, verdict, x + WIDTH - 6 - w, y + 30, color);
        }

        // Their armor + held item down the right edge (outside the box).
        if (showArmor && target != null) {
            int ix = x + WIDTH + 2;
            int iy = y;
            for (class_1799 piece : PvpCompat.armor(target)) {
                if (!piece.method_7960()) {
                    // Empty slots are skipped but still advance 12 pixels, so each piece keeps its
                    // own row.
                    context.method_51445(piece, ix, iy);
                }
                iy += 12;
            }
            class_1799 held = PvpCompat.mainHand(target);
            if (!held.method_7960()) {
                context.method_51445(held, ix + 16, y + 15);
            }
        }
    }

    @Override
    public int width() {
        // The extra 36 covers the armor column drawn past the panel's right edge, so the editor's
        // bounds include it.
        return WIDTH + (showArmor ? 36 : 0);
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Show Armor & Held Item", () -> showArmor, v -> showArmor = v),
                new ConfigField.ToggleField("Show Distance", () -> showDistance, v -> showDistance = v),
                new ConfigField.ToggleField("Show Winning / Losing", () -> showWinning, v -> showWinning = v),
                new ConfigField.ToggleField("Also Show The Player You Look At", () -> showLookedAt, v -> showLookedAt = v),
                new ConfigField.SliderField("Keep Showing After Hit (s)", 1, 15, () -> holdSeconds,
                        v -> holdSeconds = Math.round(v), v -> (int) Math.round(v) + "s"));
    }
}
