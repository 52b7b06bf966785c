package net.bravovan.velo.client.util;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/** Turns lower-case letters into their small-capital look-alikes, for the Small Caps module. */
@Environment(EnvType.CLIENT)
public final class SmallCapsConverter {

    /** Small capitals for 'a'..'z'; 'x' has none and stays as it is. */
    private static final String SMALL = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘꞯʀꜱᴛᴜᴠᴡxʏᴢ";

    private SmallCapsConverter() {}

    public static String toSmallCaps(String text) {
        // Null and empty come back unchanged, as the same object.
        if (text == null || text.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A formatting code (§ plus one character) is kept as it is.
            if (c == '\u00a7' && i + 1 < text.length()) {
                // ++i skips the code character so it is never turned into a small capital: "§a"
                // keeps its 'a'. A lone § at the very end fails the length test and is appended as
                // plain text.
                out.append(c).append(text.charAt(++i));
            } else if (c >= 'a' && c <= 'z') {
                // Only ASCII a..z change, and c - 'a' indexes SMALL, so 'c' takes its third
                // character. Upper case, digits and accented letters pass through.
                out.append(SMALL.charAt(c - 'a'));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Same as {@link #toSmallCaps(String)} for a text, keeping each part's style. */
    public static class_2561 toSmallCapsStyled(class_2561 text) {
        if (text == null) return null;
        class_5250 out = class_2561.method_43473();
        // Each styled part is converted on its own and appended with its style, so colours stay on
        // the same letters.
        text.method_27658((style, part) -> {
            out.method_10852(class_2561.method_43470(toSmallCaps(part)).method_10862(style));
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }
}
