package net.bravovan.velo.client.modules.qol;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_746;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Phantom:
 * <ul>
 *   <li>{@link #ignoresRedstone} - don't trigger pressure plates, tripwires or sculk.</li>
 *   <li>{@link #noClip} - pass through walls while flying in creative.</li>
 * </ul>
 * Both gated on singleplayer so they can never do anything on a server.
 */
@Environment(EnvType.CLIENT)
public final class PhantomModule extends AbstractModule implements Configurable {

    public static final class_304 TOGGLE_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velo-client.phantom", class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));

    /** Current module instance. */
    private static volatile PhantomModule instance;
    /** The local player's UUID, refreshed every client tick. */
    private static volatile UUID self;

    /**
     * Both options are on by default, but the module itself starts disabled.
     */
    private boolean ignoreRedstone = true;
    private boolean noClip = true;

    public PhantomModule() {
        super("phantom", "Phantom", "Singleplayer: don't trigger pressure plates, tripwires or sculk, and fly through walls in creative.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
        // The local player's id is cached each tick. active() then compares ids without reading
        // the client's player from other threads.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops until no presses are left. The toast tells the user when the toggle has no
            // effect outside singleplayer.
            while (TOGGLE_KEY.method_1436()) {
                setEnabled(!isEnabled());
                NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                        "Phantom " + (isEnabled() ? "on" : "off"), isEnabled()
                        ? (ClientCompat.isSingleplayer() ? "Redstone ignores you, fly through walls" : "Only works in singleplayer")
                        : "Back to normal", 2000, null, null, null));
            }
            // This is null when there is no player, so active() returns false for every entity.
            self = localPlayerId();
        });
    }

    private static UUID localPlayerId() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? null : player.method_5667();
    }

    /** Active for a given entity: feature on, that entity is you, and it's singleplayer. */
    private static boolean active(UUID id) {
        PhantomModule m = instance;
        // Every check is required, and singleplayer is checked again on each call. Turning on the
        // module while on a server therefore never makes this true.
        return m != null && m.isEnabled() && id != null && id.equals(self) && ClientCompat.isSingleplayer();
    }

    /** Whether pressure plate, tripwire and sculk triggers should ignore this entity. */
    public static boolean ignoresRedstone(UUID id) {
        PhantomModule m = instance;
        // The option must be on and active(id) must also pass.
        return m != null && m.ignoreRedstone && active(id);
    }

    /** Whether this entity passes through walls (creative flying). */
    public static boolean noClip(UUID id, boolean flying, boolean creative) {
        PhantomModule m = instance;
        // Needs the option on, the caller to report flying and creative, and active(id). The
        // caller is responsible for the flying and creative flags.
        return m != null && m.noClip && flying && creative && active(id);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Ignore Pressure Plates, Tripwires & Sculk", () -> ignoreRedstone, v -> ignoreRedstone = v),
                new ConfigField.ToggleField("No Clip While Flying", () -> noClip, v -> noClip = v),
                KeybindConfig.field("Toggle Key", TOGGLE_KEY));
    }
}
