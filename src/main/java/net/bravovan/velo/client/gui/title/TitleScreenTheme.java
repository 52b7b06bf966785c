package net.bravovan.velo.client.gui.title;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;

/**
 * Shared pieces of the restyled title and pause menus: which other mods' buttons become footer
 * icons, side icons or are hidden (matched by a lower-case piece of their label or class), the
 * glass button look, the panorama backdrop and the tile font.
 */
@Environment(EnvType.CLIENT)
public final class TitleScreenTheme {

    /** A button's box. */
    @Environment(EnvType.CLIENT)
    public record Layout(int x, int y, int w, int h) {
    }

    /** Title buttons the deck already offers itself (the account pill), parked off-screen. */
    public static final String[] TITLE_HIDE_ONLY_NEEDLES = {"switch account", "account switcher", "accounts"};

    /** Replay mods' title buttons, by label: shown as side rows. */
    public static final String[][] TITLE_SIDE_ICONS = {
            {"replay", "replay_editor"}, {"rewind", "replay_editor"}, {"flashback", "replay_editor"}};

    /** The same, for icon-only buttons, by class name. */
    public static final String[][] TITLE_SIDE_ICON_CLASSES = {
            {"replaymod", "replay_editor"}, {"flashback", "replay_editor"}};

    /** Title buttons that become footer icons, by label. */
    public static final String[][] TITLE_EXTRA_ICONS = {
            {"accessibility", "accessibility"}, {"language", "globe"}, {"mods", "extensions"},
            {"realms", "globe"}, {"discord", "link"}, {"settings", "settings"}};

    /** Pause-menu buttons that become icon tiles, by label. */
    public static final String[][] ESCAPE_EXTRA_ICONS = {
            {"feedback", "bug"}, {"report bug", "bug"}, {"player reporting", "flag"}, {"mods", "extensions"},
            {"voice chat", "settings"}, {"server links", "link"}};

    /** Recording mods' pause buttons, by label: shown beside the recording status. */
    public static final String[][] RECORDING_SIDE_ICONS = {
            {"stop recording", "record_stop"}, {"cancel recording", "record_cancel"},
            {"pause recording", "record_pause"}, {"resume recording", "record_resume"}, {"marker", "flag"}};

    private TitleScreenTheme() {
    }

    /** Whether {@code text} contains any of the needles (ignoring case). */
    public static boolean matchesAny(String[] needles, String text) {
        // Null or empty labels never match.
        if (text == null || text.isEmpty()) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            // This is a substring test, so "mods" matches any label containing it. Needles must be
            // lower case, since only the label is lowered.
            if (lower.contains(needle)) return true;
        }
        return false;
    }

    /** The icon of the first row whose needle {@code text} contains (ignoring case), or null. */
    public static String matchExtraIcon(String[][] table, String text) {
        if (text == null || text.isEmpty()) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String[] row : table) {
            // The first matching row wins, so table order matters. "Language Settings" gets
            // "globe" from TITLE_EXTRA_ICONS because the language row comes before the settings
            // row.
            if (lower.contains(row[0])) return row[1];
        }
        return null;
    }

    /** A glass menu button: tinted panel, brighter while highlighted, a white flash after a press. */
    public static void drawGlassButton(class_332 context, class_327 font, Layout box, class_2561 label, boolean highlighted,
                                       boolean active, float flash, int mouseX, int mouseY) {
        // Corners are at most 8 pixels and at most half the height, so short buttons become pills.
        // A 12-pixel-high button asks GlassPrefs for 6.
        float r = GlassPrefs.radius(Math.min(8.0F, box.h() / 2.0F));
        int fill = GlassPrefs.tint(highlighted ? 0x8C1E1E24 : 0x66141418);
        VeloDraw.fillRounded(context, box.x(), box.y(), box.w(), box.h(), r, fill);
        // flash runs from 0 to 1. At 1 the overlay is white at alpha 0x40, and at 0 nothing is
        // drawn.
        if (flash > 0.0F) {
            VeloDraw.fillRounded(context, box.x(), box.y(), box.w(), box.h(), r, VeloAnim.lerpArgb(0x00FFFFFF, 0x40FFFFFF, flash));
        }
        VeloDraw.strokeRounded(context, box.x(), box.y(), box.w(), box.h(), r,
                highlighted ? VeloAnim.lerpArgb(0x26FFFFFF, MenuKit.accent(), 0.6F) : 0x26FFFFFF);
        // Leaves six pixels of padding on each side.
        class_2561 text = MenuKit.fit(font, MenuKit.restyle(label, highlighted), box.w() - 12);
        int color = !active ? MenuKit.TEXT_3 : highlighted ? 0xFFFFFFFF : MenuKit.TEXT;
        // Centres an 8-pixel line, so in a 20-pixel button the text sits 6 pixels down.
        MenuKit.text(context, font, text, box.x() + (box.w() - MenuKit.width(font, text)) / 2,
                box.y() + (box.h() - 8) / 2, color);
    }

    /**
     * Draws the game's rotating title panorama over the whole screen; false when the game
     * doesn't offer it here (then the caller keeps its own backdrop).
     */
    public static boolean tryDrawPanorama(class_332 context, int width, int height) {
        try {
            class_437.field_49503.method_25394(context, width, height, true);
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A character in the title's chosen font (the small display font by default). */
    public static class_2561 tileFont(String text) {
        String font = ScreenLook.fontId(ScreenLook.title().font);
        // With no font id, the small display font is used.
        return font == null ? MenuKit.displaySm(text) : MenuKit.inNamedFont(text, font);
    }
}
