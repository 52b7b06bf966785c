/*
 * Names the vanilla HUD elements as Object constants that hold plain strings, for use as anchor
 * arguments. HudElementRegistry accepts anchors but never reads them, so the choice of constant
 * changes nothing there.
 */
package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Placeholder identifiers for the vanilla HUD elements, used as anchors when
 * registering custom HUD elements.
 */
@Environment(EnvType.CLIENT)
public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final Object HOTBAR;
    public static final Object CHAT;
    public static final Object CROSSHAIR;
    public static final Object STATUS_EFFECTS;
    public static final Object BOSS_BAR;
    public static final Object SCOREBOARD;
    public static final Object SUBTITLES;
    public static final Object MISC_OVERLAYS;
    public static final Object HEALTH_BAR;
    public static final Object INFO_BAR;

    static {
        HOTBAR = "hotbar";
        CHAT = "chat";
        // String literals are interned, so this is the same object as RenderPipelines.CROSSHAIR
        // and would pass GuiCompat's identity check.
        CROSSHAIR = "crosshair";
        STATUS_EFFECTS = "status_effects";
        BOSS_BAR = "boss_bar";
        SCOREBOARD = "scoreboard";
        SUBTITLES = "subtitles";
        MISC_OVERLAYS = "misc_overlays";
        HEALTH_BAR = "health_bar";
        INFO_BAR = "info_bar";
    }
}
