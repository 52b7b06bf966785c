// Stand-in for the host game's net.minecraft.class_327: only what the client code names; no game logic.
package net.minecraft;

public class class_327 {
    /** fontHeight */
    public int field_2000 = 9;
    /** The stand-in font's advance per code point (no glyph tables). */
    public int glyphWidth = 6;

    /** getWidth(String) */
    public int method_1727(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * glyphWidth; }

    /** getWidth(StringVisitable) */
    public int method_27525(class_5348 text) { return text == null ? 0 : method_1727(text.getString()); }

    /** trimToWidth(StringVisitable, width): the longest start of the text that fits. */
    public class_5348 method_1714(class_5348 text, int width) {
        String s = text.getString();
        int end = s.length();
        while (end > 0 && method_1727(s.substring(0, end)) > width) end--;
        // Drops the text's styles; the game keeps them in the part it returns.
        return class_2561.method_43470(s.substring(0, end));
    }

    /** getTextHandler(): measures with this font's widths. */
    public class_5225 method_27527() { return new class_5225(this); }

    /** getWidth(OrderedText) */
    public int method_30880(class_5481 text) { return method_1727(plain(text)); }

    /** wrapLines(text, width): the text broken at spaces into lines no wider than width. */
    public java.util.List<class_5481> method_1728(class_5348 text, int width) {
        java.util.List<class_5481> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            String next = line.length() == 0 ? word : line + " " + word;
            // A word wider than width stays whole on one line, and newlines do not break; the game
            // splits both.
            if (method_1727(next) > width && line.length() > 0) {
                lines.add(class_5481.method_30747(line.toString(), class_2583.field_24360));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        lines.add(class_5481.method_30747(line.toString(), class_2583.field_24360));
        return lines;
    }

    /** The plain string an ordered text hands out. */
    public static String plain(class_5481 text) {
        StringBuilder sb = new StringBuilder();
        if (text != null) text.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
    public static class class_11465 {
    }
    /** TextLayerType: NORMAL, SEE_THROUGH, POLYGON_OFFSET */
    public enum class_6415 { field_33993, field_33994, field_33995 }

    /** draw(text, x, y, color, shadow, matrix, consumers, layerType, background, light): records the text; returns the end x */
    public int method_27521(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
            class_4597 consumers, class_6415 layer, int background, int light) {
        net.minecraft.client.main.DrawLog.text(Math.round(x), Math.round(y), color, text);
        return Math.round(x) + method_1727(text);
    }

    /** draw(orderedText, x, y, color, shadow, matrix, consumers, layerType, background, light): records the text; returns the end x */
    public int method_22942(class_5481 text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
            class_4597 consumers, class_6415 layer, int background, int light) {
        return method_27521(plain(text), x, y, color, shadow, matrix, consumers, layer, background, light);
    }
}
