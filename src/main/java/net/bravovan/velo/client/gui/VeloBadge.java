package net.bravovan.velo.client.gui;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.network.OgBadgeSetting;
import net.bravovan.velo.client.network.PlusBadgeSetting;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloUserRegistry;

/**
 * The small badge beside the names of Velo players (tab list, chat, name tags): the Velo mark,
 * the gold Velo+ badge, or the OG badge.
 */
@Environment(EnvType.CLIENT)
public final class VeloBadge {

    /**
     * Kinds index GLYPHS and COLORS, and keep the order VELO, PLUS, OG.
     */
    public static final int VELO = 0;
    public static final int PLUS = 1;
    public static final int OG = 2;

    /** The badge glyphs of the {@code velo-client:badge} font, by kind. */
    private static final String[] GLYPHS = {"\uE000", "\uE001", "\uE002"};
    private static final int[] COLORS = {0xFFEDE6E6, 0xFFF7C04A, 0xFFB48CFF};

    private VeloBadge() {
    }

    /** Your own badge: OG when you show it, Velo+ when you have it and show it, else the plain mark. */
    public static int ownKind() {
        // OG wins over Velo+. Velo+ needs both owning it and choosing to show it.
        if (OgBadgeSetting.showing()) return OG;
        if (StoreClient.plus() && PlusBadgeSetting.show()) return PLUS;
        return VELO;
    }

    /** Another player's badge, from the Velo user registry. */
    public static int kindOf(UUID uuid, String name) {
        // Same priority as ownKind: OG, then Velo+.
        if (VeloUserRegistry.isOg(uuid, name)) return OG;
        if (VeloUserRegistry.isPlus(uuid, name)) return PLUS;
        return VELO;
    }

    /** Whether the text (a chat line, a tab row) names you or a Velo player who is online. */
    public static boolean isKnownVeloName(String text, String own) {
        return nameIn(text, own) != null;
    }

    /** The badge of the Velo player the text names (see {@link #isKnownVeloName}). */
    public static int kind(String text, String own) {
        String name = nameIn(text, own);
        if (name == null) return VELO;
        // Your own badge follows your settings, not the registry.
        if (name.equalsIgnoreCase(own)) return ownKind();
        if (VeloUserRegistry.isOgName(name)) return OG;
        if (VeloUserRegistry.isPlusName(name)) return PLUS;
        return VELO;
    }

    /** The first whole word of the text that is your name or an online Velo player's. */
    private static String nameIn(String text, String own) {
        if (text == null) return null;
        // Splits on runs of anything but letters, digits and underscore. "<Steve> hi" gives "",
        // "Steve", "hi", and the leading empty piece is skipped below.
        for (String word : text.split("[^A-Za-z0-9_]+")) {
            if (word.isEmpty()) continue;
            if (own != null && word.equalsIgnoreCase(own)) return own;
            // The registry is asked with the lower-cased word.
            if (VeloUserRegistry.isOnlineName(word.toLowerCase(Locale.ROOT))) return word;
        }
        return null;
    }

    /** The text with the badge glyph in front (for places that draw text only). */
    public static class_2561 prefixWithBadge(class_2561 text, int kind) {
        // An out-of-range kind is clamped, so 5 draws OG and -1 draws VELO.
        int k = Math.max(0, Math.min(GLYPHS.length - 1, kind));
        return class_2561.method_43473().method_10852(MenuKit.inNamedFont(GLYPHS[k], "badge")).method_27693(" ")
                .method_10852(text);
    }

    /** Draws a 6 px tall badge with its top-left at (x, y). */
    public static void draw(class_332 context, int x, int y, int kind) {
        int k = Math.max(0, Math.min(COLORS.length - 1, kind));
        // The plain mark has no plate and is 6 px wide. Other kinds get a 10 px plate with the
        // mark 1 px in, and width() must match.
        if (k == VELO) {
            MenuKit.logo(context, x, y, 6);
            return;
        }
        VeloDraw.fillRounded(context, x, y, width(k), 6, 2, COLORS[k]);
        MenuKit.logo(context, x + 1, y, 6);
    }

    public static int width(int kind) {
        return kind == VELO ? 6 : 10;
    }

    /** The Velo+ badge (or the plain mark). */
    public static void draw(class_332 context, int x, int y, boolean plus) {
        draw(context, x, y, plus ? PLUS : VELO);
    }

    public static int width(boolean plus) {
        return width(plus ? PLUS : VELO);
    }
}
