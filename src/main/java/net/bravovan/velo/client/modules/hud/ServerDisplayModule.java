/*
 * Draws a HUD panel naming the current server, or the singleplayer world when enabled, with an
 * optional icon and ping line. label() picks the text and decides whether anything is drawn at
 * all: render() returns early when it is null. icon() picks the stored last-server icon only when
 * its address matches the current one, and render() falls back to the logo otherwise. width()
 * measures the same label and ping strings so the layout box matches what render() draws, and the
 * toggles returned by configFields() switch each part on or off between frames.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.LastServer;
import net.bravovan.velo.client.gui.title.MenuInfo;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.util.OwnPing;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * HUD element showing the current server's logo and address (or the
 * singleplayer world name) in a panel. It uses the last server's icon when it
 * matches the current address and the Velo logo otherwise.
 */
@Environment(EnvType.CLIENT)
public final class ServerDisplayModule extends AbstractModule implements HudModule, Configurable {

    private final HudPosition position = new HudPosition(0.01f, 0.01f);
    private boolean showIcon = true;
    private boolean showPing = false;
    private boolean showInSingleplayer = false;
    /** Show the server's name instead of its address. */
    private boolean useName = false;
    private boolean showBackground = true;

    public ServerDisplayModule() {
        super("server-display", "Server Display",
                "Shows the server's logo and IP on the HUD - great for videos and screenshots.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    /**
     * Returns the panel text, or null when nothing should be shown: singleplayer with the option
     * off, or no server address.
     */
    private String label() {
        // While the HUD sample preview is active and there is no real server or world, a
        // placeholder address is used so the panel can still be positioned.
        if (HudSample.active() && ClientCompat.currentServerAddress() == null
                && !ClientCompat.isSingleplayer()) {
            return "play.demo-server.example";
        }
        if (ClientCompat.isSingleplayer()) {
            if (!showInSingleplayer) {
                return null;
            }
            String world = ClientCompat.singleplayerWorldName();
            return world == null ? "Singleplayer" : world;
        }
        String address = ClientCompat.currentServerAddress();
        if (address == null) {
            return null;
        }
        // With useName on, a blank or missing server name falls through to the address.
        if (useName) {
            String name = ClientCompat.currentServerName();
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        // Drops the default port suffix (6 characters), so "mc.example.net:25565" shows as
        // "mc.example.net", while other ports stay visible.
        return address.endsWith(":25565") ? address.substring(0, address.length() - 6) : address;
    }

    /**
     * Uses the last server's icon only when its stored address equals the current one ignoring
     * case; null makes render() draw the logo instead.
     */
    private class_2960 icon() {
        String address = ClientCompat.currentServerAddress();
        LastServer.Entry last = LastServer.get();
        return address != null && last != null && address.equalsIgnoreCase(last.address())
                ? LastServer.icon() : null;
    }

    /** Own measured ping, falling back to the menu's ping; null when unknown. */
    private String pingText() {
        // A negative value means unknown, so the menu's ping is tried next; for example, 42
        // becomes "42 ms", and both negative gives null.
        int ping = OwnPing.ms();
        if (ping < 0) {
            ping = MenuInfo.ping();
        }
        return ping < 0 ? null : ping + " ms";
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        String text = label();
        if (text == null) {
            return;
        }
        // Height is fixed at 22, so the icon square is 22 - 6 = 16 px, inset 4 px from the left
        // and 3 px from the top.
        int h = height();
        if (showBackground) {
            HudLook.stylePanel(context, x, y, width(), h);
        }
        int tx = x + 5;
        if (showIcon) {
            // Singleplayer never looks up a server icon and always gets the logo.
            class_2960 icon = ClientCompat.isSingleplayer() ? null : icon();
            if (icon != null) {
                MenuKit.texture(context, icon, x + 4, y + 3, h - 6, 64);
            } else {
                MenuKit.logo(context, x + 4, y + 3, h - 6);
            }
            // Text moves right of the icon: x + 24 with icon, x + 5 without.
            tx = x + h + 2;
        }
        String ping = showPing && !ClientCompat.isSingleplayer() ? pingText() : null;
        // A single line is centred at y + (22 - 8) / 2 = y + 7; with ping, the two lines sit at y
        // + 2 and y + 12.
        if (ping == null) {
            HudLook.draw(context, text, tx, y + (h - 8) / 2, 0xFFFFFFFF);
        } else {
            HudLook.draw(context, text, tx, y + h / 2 - 9, 0xFFFFFFFF);
            HudLook.draw(context, ping, tx, y + h / 2 + 1, 0xFFB9B2C4);
        }
    }

    @Override
    public int width() {
        String text = label();
        // A null label still gets a width from the placeholder text, so the layout box never
        // collapses.
        if (text == null) {
            text = "play.demo-server.example";
        }
        int w = HudLook.measure(text);
        String ping = showPing ? pingText() : null;
        if (ping != null) {
            w = Math.max(w, HudLook.measure(ping));
        }
        // The widest string plus 10 px of padding plus the icon area of 22 - 3 = 19 px; for
        // example, text 80 px wide with the icon on gives 109.
        return w + 10 + (showIcon ? height() - 3 : 0);
    }

    @Override
    public int height() {
        return 22;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Show Logo", () -> showIcon, v -> showIcon = v),
                new ConfigField.ToggleField("Show Server Name Instead Of IP",
                        () -> useName, v -> useName = v),
                new ConfigField.ToggleField("Show Ping", () -> showPing, v -> showPing = v),
                new ConfigField.ToggleField("Show In Singleplayer",
                        () -> showInSingleplayer, v -> showInSingleplayer = v),
                new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
    }
}
