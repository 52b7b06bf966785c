package net.bravovan.velo.client.gui.title;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Values the menu-info resources pull into a scene: live client info (FPS/ping/players),
 * session identity (username/uuid) and saved-server details.
 */
@Environment(EnvType.CLIENT)
public final class MenuInfo {

    private MenuInfo() {
    }

    /** The current frame rate. */
    public static int fps() {
        return class_310.method_1551().method_47599();
    }

    /** Players on the current server's tab list (-1 when there's no connection). */
    public static int playersOnline() {
        class_634 handler = class_310.method_1551().method_1562();
        // A handler with an empty tab list gives 0, unlike -1 for no connection.
        return handler == null ? -1 : handler.method_2880().size();
    }

    /** Our own latency in ms (-1 when unknown). */
    public static int ping() {
        class_310 mc = class_310.method_1551();
        class_634 handler = mc.method_1562();
        // Both the connection and the local player are needed to look up our own tab entry.
        if (handler == null || mc.field_1724 == null) return -1;
        // Our entry is looked up in the tab list by the player's UUID.
        class_640 entry = handler.method_2871(mc.field_1724.method_5667());
        return entry == null ? -1 : entry.method_2959();
    }

    /** The bound open-menu key's name in upper case ("RIGHT SHIFT", "F9"). Empty when it
     * can't be resolved. */
    public static String menuKey() {
        try {
            // Any runtime failure while resolving the key falls back to the empty string rather
            // than breaking the menu.
            return VeloKeybinds.OPEN_MOD_MENU.method_16007().getString().toUpperCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** True when a single-player world is currently running. */
    public static boolean singleplayer() {
        return ClientCompat.isSingleplayer();
    }

    /** The current singleplayer world's name. */
    public static String worldName() {
        return ClientCompat.singleplayerWorldName();
    }

    /** The current multiplayer server's name. */
    public static String serverName() {
        return ClientCompat.currentServerName();
    }

    /** The current multiplayer server's address string. */
    public static String serverAddress() {
        return ClientCompat.currentServerAddress();
    }

    /** Our logged-in username, null when it can't be read. */
    public static String username() {
        try {
            return class_310.method_1551().method_1548().method_1676();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Our uuid as a string, null when unknown. */
    public static String uuid() {
        try {
            UUID id = class_310.method_1551().method_1548().method_44717();
            return id == null ? null : id.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The saved-server-list icon bytes for an address, null when the server isn't saved or
     * has no icon.
     */
    public static byte[] savedServerIcon(String address) {
        try {
            // A fresh list is loaded from disk on each call, so edits to the saved servers show up
            // without caching, at the cost of a read each time.
            class_641 list = new class_641(class_310.method_1551());
            list.method_2981();
            for (int i = 0; i < list.method_2984(); i++) {
                // Addresses match case-insensitively; the first saved entry with that address and
                // an icon wins, and later duplicates are skipped.
                if (address.equalsIgnoreCase(list.method_2982(i).field_3761)
                        && list.method_2982(i).method_49306() != null) {
                    return list.method_2982(i).method_49306();
                }
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The saved-server-list display name for an address, null when that server isn't in the
     * list. */
    public static String savedServerName(String address) {
        try {
            class_641 list = new class_641(class_310.method_1551());
            list.method_2981();
            for (int i = 0; i < list.method_2984(); i++) {
                // Unlike the icon lookup, the first matching entry is returned even if its name is
                // unset.
                if (address.equalsIgnoreCase(list.method_2982(i).field_3761)) {
                    return list.method_2982(i).field_3752;
                }
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** {name, address, icon bytes} of the first server in the saved list (icon null when
     * unset), null when the list is empty. */
    public static Object[] firstSavedServer() {
        try {
            class_641 list = new class_641(class_310.method_1551());
            list.method_2981();
            // An empty list yields null, not an empty array, so callers check for null only.
            if (list.method_2984() == 0) return null;
            class_642 entry = list.method_2982(0);
            // Fixed order: index 0 name, 1 address, 2 icon bytes.
            return new Object[] {entry.field_3752, entry.field_3761, entry.method_49306()};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
