/*
 * Draws the combo count read from CombatTracker on every render, hidden at zero unless the HUD
 * editor is active. When HudLook is on, drawing goes through HudLook.stat and the size comes from
 * HudLook; otherwise a "N Combo" label is centred in a 64x20 box. Three toggles from configFields
 * control hiding, colouring and the background.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.pvp.CombatTracker;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** Shows the player's current combo - consecutive hits landed with no hit taken back. */
@Environment(EnvType.CLIENT)
public final class ComboCounterModule extends AbstractModule implements HudModule, Configurable {

	private final HudPosition position = new HudPosition(0.02F, 0.40F);
	private boolean hideWhenZero = true;

	private boolean showBackground = false;
	private boolean colorByCombo = true;

	public ComboCounterModule() {
		super("combo-counter", "Combo Counter", "Counts the hits you land in a row without getting hit back.",
				ModuleCategory.PVP, SafetyTag.ALWAYS_SAFE, false);
	}

	@Override
	public HudPosition position() {
		return position;
	}

	@Override
	public void render(class_332 context, int x, int y, float tickDelta) {
		class_310.method_1551();
		int combo = CombatTracker.combo();
		boolean editing = HudSample.active();
		if (combo == 0 && hideWhenZero && !editing) {
			return;
		}
		// In the editor a zero combo is shown as 3, so the element has something to display; the
		// colour below still uses the real combo, so it stays white.
		String label = (editing && combo == 0 ? 3 : combo) + " Combo";
		// White below 3, amber for 3 and 4, and pink from 5 up; with colorByCombo off the text is
		// always white.
		int color = !colorByCombo ? 0xFFFFFFFF
				: combo >= 5 ? 0xFFFF5CCB : combo >= 3 ? 0xFFFFC53D : 0xFFFFFFFF;
		if (HudLook.on()) {
			// Its own background is drawn only when HudLook does not already supply one, padded 4
			// px left and right and 3 px above and below the stat.
			if (showBackground && !HudLook.hasBackground()) {
				VeloDraw.fillRounded(context, x - 4, y - 3, width() + 8, height() + 6, 6, 0x90101014);
			}
			HudLook.stat(context, x, y, String.valueOf(editing && combo == 0 ? 3 : combo), "combo", color);
			return;
		}
		if (showBackground) {
			VeloDraw.fillRounded(context, x, y, width(), height(), 6, 0x90101014);
		}
		int textWidth = HudLook.measure(label);
		// Centres the label horizontally within width(), 6 px below the top.
		HudLook.draw(context, label, x + (width() - textWidth) / 2, y + 6, color);
	}

	@Override
	public int width() {
		if (HudLook.on()) {
			// Sized for a two-digit value, so the box does not resize when the combo goes from 9
			// to 10.
			return HudLook.statWidth("00", "combo");
		}
		return 64;
	}

	@Override
	public int height() {
		if (HudLook.on()) {
			return HudLook.statHeight();
		}
		return 20;
	}

	@Override
	public List<ConfigField> configFields() {
		return List.of(
				new ConfigField.ToggleField("Hide At Zero", () -> hideWhenZero, v -> hideWhenZero = v),
				new ConfigField.ToggleField("Color By Combo", () -> colorByCombo, v -> colorByCombo = v),
				new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
	}
}
