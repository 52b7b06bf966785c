/*
 * Watches incoming chat text and, when a line contains a known game-end phrase, schedules the
 * configured message to be sent after the set delay. onChat only sets two timestamps. The
 * END_CLIENT_TICK listener registered in the constructor does the actual send once the due time
 * has passed, so the chat path and the tick path share sendAt and cooldownUntil. A match blocks
 * further triggers for 15 seconds.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Auto GG: when a minigame ends (Hypixel Bed Wars / SkyWars / Duels / etc. announce the result
 * in chat), types "gg" after a short configurable delay. One trigger fires once; a cooldown
 * stops spam if several win/result lines appear in the same game.
 */
@Environment(EnvType.CLIENT)
public final class AutoGgModule extends AbstractModule implements Configurable {

	private static final List<String> DEFAULT_TRIGGERS = List.of("1st killer", "winner:", "winners:", "winning team",
			"you won", "victory!", "game over", "won the game", "reward summary", "1st place", "won the duel",
			"match complete");
	private String message = "gg";
	private String extraTriggers = "";
	private double delaySeconds = 1.5;
	/**
	 * Wall-clock millis before which onChat ignores every line; it starts at 0, so the first match
	 * always counts.
	 */
	private long cooldownUntil;
	/**
	 * Due time in wall-clock millis for the pending message, or -1 when nothing is pending.
	 */
	private long sendAt = -1;

	public AutoGgModule() {
		super("auto-gg", "Auto GG", "Sends \"gg\" in chat when a minigame ends (Hypixel, Bed Wars, SkyWars, Duels...).",
				ModuleCategory.PVP, SafetyTag.CHECK_SERVER_RULES, false);
		PvpCompat.onChatText(this::onChat);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (sendAt > 0 && System.currentTimeMillis() >= sendAt) {
				// Cleared before the enabled check, so a message that is pending when the module
				// is turned off is dropped rather than sent later.
				sendAt = -1;
				if (isEnabled() && !message.isBlank()) {
					PvpCompat.sendChat(message.trim());
				}
			}
		});
	}

	private void onChat(String text) {
		if (!isEnabled() || System.currentTimeMillis() < cooldownUntil) {
			return;
		}
		String lower = text.toLowerCase(Locale.ROOT);
		// Don't trigger on ordinary player chat (which looks like "Name: message").
		if (lower.contains(": ") && lower.indexOf(": ") < 20 && !lower.startsWith("winner")) {
			return;
		}
		// Extra triggers are split on commas and lower-cased again on every chat line, so edits to
		// the setting apply from the next line.
		List<String> triggers = new ArrayList<>(DEFAULT_TRIGGERS);
		for (String extra : extraTriggers.split(",")) {
			if (!extra.isBlank()) {
				triggers.add(extra.trim().toLowerCase(Locale.ROOT));
			}
		}
		for (String trigger : triggers) {
			if (lower.contains(trigger)) {
				// While this cooldown runs, a second match cannot reschedule the message.
				cooldownUntil = System.currentTimeMillis() + 15_000;
				sendAt = System.currentTimeMillis() + Math.round(delaySeconds * 1000);
				return;
			}
		}
	}

	@Override
	public List<ConfigField> configFields() {
		return List.of(new ConfigField.TextField("Message", "gg", () -> message, v -> message = v),
				new ConfigField.SliderField("Delay", 0, 5, () -> delaySeconds, v -> delaySeconds = Math.round(v * 2) / 2.0,
						v -> String.format(Locale.ROOT, "%.1fs", v)),
				new ConfigField.TextField("Extra Triggers (comma separated)", "e.g. you have been eliminated",
						() -> extraTriggers, v -> extraTriggers = v));
	}
}
