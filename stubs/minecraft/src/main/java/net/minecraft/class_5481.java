// Stand-in for the host game's net.minecraft.class_5481 (OrderedText): a text handed out code point by code point.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);

    /** styledForwardsVisitedString(String, Style) */
    static class_5481 method_30747(String text, class_2583 style) {
        return visitor -> {
            for (int i = 0, n = 0; i < text.length(); n++) {
                int cp = text.codePointAt(i);
                // Index counts code points; Minecraft passes char offsets.
                if (!visitor.accept(n, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
