/*
 * Shows one kill effect: a looping animated preview on the left and a column of controls on the
 * right for equipping or buying it, trying it in the world, replaying it with sound, setting the
 * volume and choosing a colour. layoutContent rebuilds every widget from the current ownership,
 * equip and busy state, so action calls it again after each change. The frame loop in method_25394
 * plays the sound when the loop restarts and playSound is set. The swatch row is positioned in
 * layoutContent, drawn in method_25394 and hit-tested in method_25402, and all three share swatchX
 * and swatchY. The sound handle is faded when the window closes.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.emotes.EmoteSounds;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.gui.widget.KillFxGuiRenderer;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.pvp.PvpCompat;

/**
 * Kill-effect detail: the animation loops in the preview, its sound plays
 * once on opening and again only via the replay button, plus equip,
 * try-in-world, and an optional colour override.
 */
@Environment(EnvType.CLIENT)
public final class KillFxDetailScreen extends VeloWindow {

	/**
	 * Width of the preview panel; the control column starts 16 px to its right, and both
	 * layoutContent and method_25394 compute that same rx.
	 */
	private static final int PREVIEW_WIDTH = 250;
	/**
	 * Side of one colour swatch; swatches sit SWATCH + 5 = 19 px apart, so mode n starts at
	 * swatchX + 19 * n.
	 */
	private static final int SWATCH = 14;

	private final KillFxManager.KillFxType type;
	private final KillFxGuiRenderer.Loop loop;
	/**
	 * Starts true so the first loop start plays the sound once; method_25394 clears it and only
	 * the replay button sets it again.
	 */
	private boolean playSound = true;
	/**
	 * Handle of the sound now playing, or null; stopSound fades it and clears it.
	 */
	private EmoteSounds.Handle playing;
	private String status = "";
	/**
	 * True while a buy request is pending: the action button reads "..." and action returns at
	 * once.
	 */
	private boolean busy;

	/**
	 * Written by layoutContent and read by both the renderer and the click handler, so the drawn
	 * swatches and their hit areas line up.
	 */
	private int swatchX;
	private int swatchY;

	public KillFxDetailScreen(class_437 parent, KillFxManager.KillFxType type) {
		super(class_2561.method_43470(type.name()), 620, 400);
		this.type = type;
		this.loop = new KillFxGuiRenderer.Loop(type.kind());
		returnTo(parent);
		// Fades the sound when the window closes so it does not outlive the screen.
		onClosed(this::stopSound);
	}

	@Override
	protected void layoutContent() {
		// Removes the old widgets first, because layoutContent runs again after every action and
		// would otherwise stack duplicate buttons.
		method_37067();
		int rx = contentX() + PREVIEW_WIDTH + 16;
		int rw = contentX() + contentWidth() - rx;

		// owned and equipped are captured by the button lambda at layout time, so the layout must
		// be rebuilt after any change for the button to act on fresh state.
		boolean owned = KillFxManager.owns(type.id());
		boolean equipped = type.id().equals(KillFxManager.equippedId());
		int price = StoreClient.price(type.itemId(), type.price());
		VeloButton action = method_37063(new VeloButton(rx, contentY() + 64, rw, 20,
				class_2561.method_43470(busy ? "..."
						: equipped ? "Take it off" : owned ? "Equip" : StoreClient.buyLabel(price)),
				b -> {
					// Owned effects toggle at once; unowned ones go through PurchaseConfirm, which
					// runs action only if the player confirms.
					if (owned)
						action(owned, equipped);
					else
						PurchaseConfirm.ask(this, type.name(), price, () -> action(owned, equipped));
				}));
		if (!equipped)
			action.primary();

		// Two buttons share the row with an 8 px gap: if rw were 338, half = 165 and the second
		// button is 338 - 165 - 8 = 165 wide.
		int half = (rw - 8) / 2;
		method_37063(new VeloButton(rx, contentY() + 90, half, 20,
				class_2561.method_43470("Try it in the world"), b -> tryInWorld()));
		method_37063(new VeloButton(rx + half + 8, contentY() + 90, rw - half - 8, 20,
				class_2561.method_43470("Replay with sound"), b -> {
					// Restarting the loop with playSound set makes the next frame play the sound.
					playSound = true;
					loop.restart();
				}));

		// Range 0 to 1.5, snapped to steps of 0.05: 0.737 becomes round(14.74) / 20 = 0.75 and is
		// shown as "75%".
		method_37063(new VeloSlider(rx, contentY() + 204, rw, 18, "Volume",
				0, 1.5, KillFxManager::volume, v -> KillFxManager.setVolume((float) v),
				v -> Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%"));

		// Colour swatches: mode 0 = the effect's own named colours, then palette.
		this.swatchX = rx;
		this.swatchY = contentY() + 150;
		method_37063(new VeloButton(rx, swatchY + SWATCH + 12, half, 18,
				class_2561.method_43470("Own colours"), b -> KillFxManager.setColor(type.id(), 0)));
	}

	private void tryInWorld() {
		class_1309 player = PvpCompat.localPlayer();
		if (player == null) {
			status = "Join a world to try it";
			return;
		}
		// Places the effect 4 blocks along the camera yaw: yaw 0 gives z + 4 with x unchanged, and
		// 90 degrees gives x - 4.
		float yaw = (float) Math.toRadians(PvpCompat.cameraRotation()[0]);
		double x = PvpCompat.x(player) - Math.sin(yaw) * 4;
		double z = PvpCompat.z(player) + Math.cos(yaw) * 4;
		double y = PvpCompat.y(player);
		// Looks for ground starting 2 blocks above the player's height; a NaN result falls back to
		// the player's own y.
		double groundY = PvpCompat.groundBelow(x, y + 2, z, 6);
		stopSound();
		// Closes this screen before playing so the effect is seen in the world.
		field_22787.method_1507(null);
		KillFxManager.play(type.id(), x, Double.isNaN(groundY) ? y : groundY, z, true);
	}

	private void stopSound() {
		if (playing != null) {
			playing.fadeOut();
			playing = null;
		}
	}

	/**
	 * owned and equipped are the values captured when the button was laid out.
	 */
	private void action(boolean owned, boolean equipped) {
		if (busy)
			return;
		if (equipped) {
			KillFxManager.equip(null);
			status = "Back to the Kill Effects module's own effects";
			layoutContent();
			return;
		}
		if (owned) {
			KillFxManager.equip(type.id());
			status = "Equipped - it plays on your kills (Kill Effects module)";
			layoutContent();
			return;
		}
		// Without a store connection no request is sent and busy stays false.
		if (!StoreClient.connected()) {
			status = "Connect to Velo Network first (in a world with a Microsoft account)";
			return;
		}
		// busy is set and the layout rebuilt before the request so the button shows "..." and
		// further clicks return early.
		busy = true;
		status = "Buying...";
		layoutContent();
		// Both callbacks clear busy and rebuild the layout; only success equips the effect.
		StoreClient.buyOrClaim(type.itemId(), () -> {
			busy = false;
			KillFxManager.equip(type.id());
			status = "It's yours - equipped!";
			layoutContent();
		}, error -> {
			busy = false;
			status = error;
			layoutContent();
		});
	}

	/**
	 * Mode 0 is the effect's own accent under default settings, modes 1 to PALETTE.length map to
	 * PALETTE[mode - 1] (mode 3 gives PALETTE[2]), and anything higher is white; alpha is always
	 * forced opaque.
	 */
	private int swatchColor(int mode) {
		if (mode == 0)
			return 0xFF000000 | KillFxEffects.accent(type.kind(), AuraEffects.Settings.DEFAULT);
		return mode <= AuraEffects.PALETTE.length
				? 0xFF000000 | AuraEffects.PALETTE[mode - 1] : 0xFFFFFFFF;
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// Tests modes 0 through RAINBOW plus one extra slot, RAINBOW + 1, for the custom colour,
		// at the same x positions that method_25394 draws.
		for (int mode = 0; mode <= AuraEffects.RAINBOW + 1; mode++) {
			int sx = swatchX + mode * (SWATCH + 5);
			if (click.comp_4798() >= sx && click.comp_4798() < sx + SWATCH
					&& click.comp_4799() >= swatchY && click.comp_4799() < swatchY + SWATCH) {
				// The custom slot opens the colour picker, seeded with the stored custom RGB or a
				// fixed start colour, and its result is stored through AuraEffects.custom.
				if (mode == AuraEffects.RAINBOW + 1) {
					int current = KillFxManager.color(type.id());
					int start = AuraEffects.isCustom(current)
							? current & 0x00FFFFFF : 0xFF4D6D;
					field_22787.method_1507(new VeloColorPickerScreen(this,
							"Kill effect colour", 0xFF000000 | start, false, argb -> {
								KillFxManager.setColor(type.id(), AuraEffects.custom(argb));
								loop.restart();
							}));
				} else {
					// The loop restarts so the preview shows the new colour from its beginning.
					KillFxManager.setColor(type.id(), mode);
					loop.restart();
				}
				return true;
			}
		}
		return super.method_25402(click, doubled);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);

		// The live loop - and its sound the moment each replay begins.
		int px = contentX();
		int py = contentY();
		int ph = contentBottom() - contentY();
		VeloDraw.fillRounded(context, px, py, PREVIEW_WIDTH, ph, 8, 0xFF0E0E14);
		// Clips drawing to the panel inset by 1 px so particles stay inside it; the clip is lifted
		// straight after the draw.
		context.method_44379(px + 1, py + 1, px + PREVIEW_WIDTH - 1, py + ph - 1);
		// Anchored at the panel centre and 74% of its height, with a scale of the smaller of width
		// / 5.4 and height / 5.2; the last argument rises by 1 every 9 seconds.
		KillFxGuiRenderer.draw(context, loop, KillFxManager.settings(type.id()),
				px + PREVIEW_WIDTH / 2f, py + ph * 0.74f, Math.min(PREVIEW_WIDTH / 5.4f, ph / 5.2f),
				0.45 + System.currentTimeMillis() / 9000.0);
		context.method_44380();
		// Plays only when the loop has just begun and a play is pending; any earlier sound is
		// faded first so replays do not overlap.
		if (loop.justStarted() && playSound) {
			playSound = false;
			stopSound();
			playing = EmoteSounds.ui(KillFxEffects.sound(type.kind()),
					0.8f * KillFxManager.volume());
		}

		int rx = contentX() + PREVIEW_WIDTH + 16;
		int rw = contentX() + contentWidth() - rx;
		int y = contentY();
		int accent = type.accent();
		String tag = "KILL EFFECT";
		// The tag pill is the text width plus 12 px, with 5 px of left padding.
		VeloDraw.fillRounded(context, rx, y, field_22793.method_1727(tag) + 12, 12, 4, VeloUi.withAlpha(accent, 0xD0));
		context.method_25303(field_22793, tag, rx + 5, y + 2, 0xFF101014);
		context.method_25303(field_22793, VeloUi.trim(type.name(), rw), rx, y + 18, VeloStyle.text());

		List<String> lines = VeloUi.wrap(type.description(), rw);
		for (int i = 0; i < Math.min(2, lines.size()); i++)
			context.method_25303(field_22793, lines.get(i), rx, y + 32 + i * 10, VeloStyle.textMuted());

		List<String> how = VeloUi.wrap("Plays where your kills fall, with its own sound. "
				+ "When it plays is set in the Kill Effects module.", rw);
		for (int i = 0; i < Math.min(2, how.size()); i++)
			context.method_25303(field_22793, how.get(i), rx, y + 116 + i * 10, VeloStyle.textMuted());

		int current = KillFxManager.color(type.id());
		context.method_25303(field_22793, "Colour", swatchX, swatchY - 11, VeloStyle.textMuted());
		// The RAINBOW slot is four vertical bands; with SWATCH 14 the integer edges fall at 0, 3,
		// 7, 10 and 14.
		for (int mode = 0; mode <= AuraEffects.RAINBOW; mode++) {
			int sx = swatchX + mode * (SWATCH + 5);
			if (mode == AuraEffects.RAINBOW) {
				int[] bands = { 0xFFFF4D4D, 0xFFFFD84D, 0xFF3FF0FF, 0xFFA65CFF };
				for (int b = 0; b < 4; b++)
					context.method_25294(sx + b * SWATCH / 4, swatchY,
							sx + (b + 1) * SWATCH / 4, swatchY + SWATCH, bands[b]);
			} else {
				VeloDraw.fillRounded(context, sx, swatchY, SWATCH, SWATCH, 4, swatchColor(mode));
			}
			if (mode == 0)
				context.method_25303(field_22793, "A", sx + 4, swatchY + 3, 0xFF101014);
			// Rings whichever swatch's mode equals the stored colour value.
			if (mode == current)
				VeloDraw.strokeRounded(context, sx - 2, swatchY - 2, SWATCH + 4, SWATCH + 4, 5, 0xFFFFFFFF);
		}
		// Custom swatch: dark until an explicit colour is picked from the wheel.
		int cx = swatchX + (AuraEffects.RAINBOW + 1) * (SWATCH + 5);
		// A custom colour fills the extra slot with its RGB at full alpha and draws the ring;
		// otherwise the slot is dark with a "+".
		boolean custom = AuraEffects.isCustom(current);
		VeloDraw.fillRounded(context, cx, swatchY, SWATCH, SWATCH, 4,
				custom ? 0xFF000000 | (current & 0x00FFFFFF) : 0xFF2A2A33);
		if (!custom)
			context.method_25303(field_22793, "+", cx + (SWATCH - field_22793.method_1727("+")) / 2 + 1, swatchY + 3 + 1,
					0xFFFFFFFF);
		else
			VeloDraw.strokeRounded(context, cx - 2, swatchY - 2, SWATCH + 4, SWATCH + 4, 5, 0xFFFFFFFF);

		// Trimmed to the column width at the bottom of the content area.
		context.method_25303(field_22793, VeloUi.trim(status, rw), rx, contentBottom() - 12, VeloStyle.text());
	}
}
