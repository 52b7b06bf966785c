/*
 * Draws a fixed 48x22 HUD row with the total count of arrow, spectral arrow and tipped arrow items
 * in the local player's inventory, beside the icon of the first such stack found. Each render pass
 * recounts from ClientCompat.inventoryStacks(), so no count is kept between frames. The two
 * toggles from configFields are read on the next pass.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * A single numeric arrow count on one row - the arrow icon with the number beside it.
 */
@Environment(EnvType.CLIENT)
public final class ArrowCounterModule extends AbstractModule implements HudModule, Configurable {

	private final HudPosition position = new HudPosition(0.72F, 0.86F);
	private boolean onlyWithBow = false;

	private boolean showBackground = false;

	public ArrowCounterModule() {
		super("arrow-counter", "Arrow Counter", "Shows how many arrows you have left.", ModuleCategory.PVP,
				SafetyTag.ALWAYS_SAFE, false);
	}

	@Override
	public HudPosition position() {
		return position;
	}

	@Override
	public void render(class_332 context, int x, int y, float tickDelta) {
		class_310.method_1551();
		class_1309 player = PvpCompat.localPlayer();
		if (player == null) {
			return;
		}
		boolean editing = HudSample.active();
		// The bow filter is skipped while HudSample is active, so the row stays visible in the HUD
		// editor even when no bow is held.
		if (onlyWithBow && !editing && !PvpCompat.isBow(PvpCompat.mainHand(player))
				&& !PvpCompat.isBow(PvpCompat.offHand(player))) {
			return;
		}
		// Count every arrow stack in the inventory.
		int count = 0;
		class_1799 icon = null;
		for (class_1799 stack : ClientCompat.inventoryStacks()) {
			// A stack for which method_7960 returns true gets an empty id, which matches none of
			// the three arrow ids and adds nothing to the count.
			String id = stack.method_7960() ? "" : PvpCompat.itemId(stack);
			if (id.equals("minecraft:arrow") || id.equals("minecraft:spectral_arrow")
					|| id.equals("minecraft:tipped_arrow")) {
				count += stack.method_7947();
				// The icon comes from the first matching stack in inventory order; later stacks
				// only add to the count.
				if (icon == null) {
					icon = stack;
				}
			}
		}
		if (icon == null) {
			// With no arrows at all, the icon falls back to a plain arrow stack, so the row keeps
			// its shape while showing 0.
			icon = PvpCompat.itemStack("minecraft:arrow");
		}

		// One row: the arrow icon, then the count beside it.
		if (showBackground) {
			VeloDraw.fillRounded(context, x, y, width(), 22, 6, 0x90101014);
		}
		context.method_51445(icon, x + 4, y + 3);
		String label = String.valueOf(count);
		// Red at 0, amber from 1 to 15, and white from 16 up; for example, 20 arrows are drawn
		// white.
		int color = count == 0 ? 0xFFFF5555 : count < 16 ? 0xFFFFC53D : 0xFFFFFFFF;
		// Centres the label in the space right of the icon: 48 minus 28 leaves 20 px, so a 6 px
		// wide label starts at x + 24 + 7.
		HudLook.draw(context, label, x + 6 + 18 + (width() - 28 - HudLook.measure(label)) / 2, y + 7, color);
	}

	@Override
	public int width() {
		return 48;
	}

	@Override
	public int height() {
		// Matches the 22 px background height used in render.
		return 22;
	}

	@Override
	public List<ConfigField> configFields() {
		return List.of(
				new ConfigField.ToggleField("Only While Holding A Bow", () -> onlyWithBow, v -> onlyWithBow = v),
				new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
	}
}
