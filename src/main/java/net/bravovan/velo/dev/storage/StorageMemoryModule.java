/*
 * Turns the storage-memory feature on as one module: its constructor starts the capture, highlight
 * and party-sync parts, adds a tick handler for the open key and flushes the store when the client
 * disconnects. The most recently constructed instance is kept in a static field so other code can
 * ask active() without holding a reference. The party-sync switch is a static flag that the config
 * toggle reads and writes. Storage search screens are opened either from the key or through the
 * shortcut interface.
 */
package net.bravovan.velo.dev.storage;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.window.ModuleShortcut;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

@Environment(EnvType.CLIENT)
public final class StorageMemoryModule extends AbstractModule implements Configurable, ModuleShortcut {
    /** opens the storage search screen; unbound by default. */
    public static final class_304 OPEN_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
        "key.velo-client.storage_memory", class_3675.class_307.field_1668, -1, VeloKeybinds.CATEGORY));

    /**
     * Set in the constructor; active() depends on it, and stays false until a module has been
     * constructed.
     */
    private static StorageMemoryModule instance;
    private static boolean partySync;

    public StorageMemoryModule() {
        super("storage-memory", "Storage Memory", "Remembers what's in your chests, shulker boxes and ender chest per server, plus villager trades and work stations. Y opens the search.",
            ModuleCategory.QOL, SafetyTag.CHECK_SERVER_RULES, true);
        instance = this;
        // These registrations run once for each construction, so building a second instance would
        // register the listeners again.
        StorageCapture.register();
        StorageHighlight.register();
        StoragePartySync.register();
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> StorageStore.flush(true));
    }

    /** true while the module exists and is enabled. */
    public static boolean active() {
        return instance != null && instance.isEnabled();
    }

    public static boolean partySync() {
        return partySync;
    }

    public static void setPartySync(boolean value) {
        partySync = value;
    }

    private void onTick(class_310 client) {
        // Handles every queued key press this tick; a press opens the search only while a player
        // exists and no other screen is showing.
        while (OPEN_KEY.method_1436()) {
            if (client.field_1724 != null && ClientCompat.currentScreen() == null) client.method_1507(new StorageScreen(null));
        }
    }

    @Override
    public String shortcutLabel() {
        return "Open Storage";
    }

    @Override
    public void openShortcut(class_437 parent) {
        // Opens the search with the caller's screen as parent, unlike the key path, which passes
        // null.
        class_310.method_1551().method_1507(new StorageScreen(parent));
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
            KeybindConfig.field("Storage Menu Key", OPEN_KEY),
            new ConfigField.ToggleField("Party Sync (share with your Velo party)", StorageMemoryModule::partySync, StorageMemoryModule::setPartySync),
            new ConfigField.ActionButtonField("Stop Pointing At Target", StorageHighlight::clear));
    }
}
