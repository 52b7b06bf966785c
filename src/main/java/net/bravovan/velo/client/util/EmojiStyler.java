package net.bravovan.velo.client.util;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.bravovan.velo.client.namestyle.NameStyles;

/**
 * Re-styles emoji in text components so they draw with the
 * {@code velo-client:emoji} font; the surrounding text keeps its own style.
 */
@Environment(EnvType.CLIENT)
public final class EmojiStyler {

    private EmojiStyler() {
    }

    public static final class_2960 FONT_ID = class_2960.method_60655("velo-client", "emoji");
    public static final class_11719 FONT = new class_11719.class_11721(FONT_ID);

    /** Emoji glyphs render in the emoji font, white, with bold and italic off. */
    private static class_2583 emojiStyle(class_2583 style) {
        // The original style is the base, so click and hover events carry over to the glyph.
        return style.method_27704(FONT).method_36139(0xFFFFFF)
                .method_10982(false).method_10978(false);
    }

    // Keep the original instance unless the line actually contains an emoji to split out.

    /** Renders {@code emoji} in the emoji font. */
    public static class_2561 glyph(String emoji) {
        return class_2561.method_43470(emoji).method_10862(class_2583.field_24360.method_27704(FONT));
    }

    /** Returns {@code input} with emoji code points switched to the emoji font. */
    public static class_2561 emojify(class_2561 input) {
        if (input == null) return null;
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] changed = {false};
        final class_5250 result = class_2561.method_43473();
        input.method_27658((style, string) -> {
            // Text marked by NameStyles is passed through in one piece.
            if (NameStyles.isMarked(style)) {
                result.method_10852(class_2561.method_43470(string).method_10862(style));
                return Optional.empty();
            }
            // Shortcodes are expanded before splitting, so ":smile:" in a segment comes out as an
            // emoji-font glyph.
            String text = EmojiData.replaceShortcodes(string);
            StringBuilder plain = new StringBuilder();
            int i = 0;
            while (i < text.length()) {
                int cp = text.codePointAt(i);
                int len = Character.charCount(cp);
                // U+FE0F is removed rather than kept as plain text; counting that as a change
                // means the rebuilt component is returned.
                if (cp == 0xFE0F) { // variation selector is dropped
                    i += len;
                    changed[0] = true;
                    continue;
                }
                // Each emoji code point becomes its own component; buffered plain text is flushed
                // first so the order is kept.
                if (EmojiData.isEmoji(cp)) {
                    if (plain.length() > 0) {
                        result.method_10852(class_2561.method_43470(plain.toString()).method_10862(style));
                        plain.setLength(0);
                    }
                    result.method_10852(class_2561.method_43470(text.substring(i, i + len))
                            .method_10862(emojiStyle(style)));
                    changed[0] = true;
                } else {
                    plain.append(text, i, i + len);
                }
                i += len;
            }
            if (plain.length() > 0) {
                result.method_10852(class_2561.method_43470(plain.toString()).method_10862(style));
            }
            return Optional.empty();
        }, class_2583.field_24360);
        // When nothing was split or dropped the caller gets the original component back, keeping
        // its identity.
        return changed[0] ? result : input;
    }
}
