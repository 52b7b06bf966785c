// Stand-in for the host game's net.minecraft.class_2583 (Style): the stored font; no game logic.
package net.minecraft;

public class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null);
    /** DEFAULT_FONT_ID */
    public static final class_2960 field_24359 = class_2960.method_60656("default");

    private final class_11719 font;
    /** Colour (null = none), shadow colour, flags, insertion and events: the style's stored state. */
    private Integer color, shadowColor;
    private boolean bold, italic, underlined, obfuscated;
    private String insertion;
    private class_2558 clickEvent;
    private class_2568 hoverEvent;

    private class_2583(class_11719 font) { this.font = font; }

    private class_2583 copy(class_11719 font) {
        class_2583 c = new class_2583(font);
        c.color = color;
        c.shadowColor = shadowColor;
        c.bold = bold;
        c.italic = italic;
        c.underlined = underlined;
        c.obfuscated = obfuscated;
        c.insertion = insertion;
        c.clickEvent = clickEvent;
        c.hoverEvent = hoverEvent;
        // withFormatting only records the formatting here, unlike the game, which sets the colour
        // or flag it names.
        c.formatting = formatting;
        return c;
    }

    /** withFont(font) */
    public class_2583 method_27704(class_11719 font) { return copy(font); }

    /** getFont() */
    public class_11719 method_27708() { return font; }

    /** The formatting last applied with withFormatting, or null (stored). */
    private class_124 formatting;

    /** withFormatting(formatting) */
    public class_2583 method_27706(class_124 f) { class_2583 c = copy(font); c.formatting = f; return c; }

    /** The formatting set with withFormatting, or null (stand-in accessor). */
    public class_124 formatting() { return formatting; }

    /** withColor(rgb) */
    public class_2583 method_36139(int rgb) { class_2583 c = copy(font); c.color = rgb; return c; }

    /** withShadowColor(argb) */
    public class_2583 method_65302(int argb) { class_2583 c = copy(font); c.shadowColor = argb; return c; }

    /** withBold(bold) */
    public class_2583 method_10982(boolean on) { class_2583 c = copy(font); c.bold = on; return c; }

    /** withItalic(italic) */
    public class_2583 method_10978(boolean on) { class_2583 c = copy(font); c.italic = on; return c; }

    /** withUnderline(underline) */
    public class_2583 method_30938(boolean on) { class_2583 c = copy(font); c.underlined = on; return c; }

    /** withObfuscated(obfuscated) */
    public class_2583 method_36141(boolean on) { class_2583 c = copy(font); c.obfuscated = on; return c; }

    /** withInsertion(insertion) */
    public class_2583 method_10975(String text) { class_2583 c = copy(font); c.insertion = text; return c; }

    /** getInsertion() */
    public String method_10955() { return insertion; }

    /** withClickEvent(event) */
    public class_2583 method_10958(class_2558 event) { class_2583 c = copy(font); c.clickEvent = event; return c; }

    /** withHoverEvent(event) */
    public class_2583 method_10949(class_2568 event) { class_2583 c = copy(font); c.hoverEvent = event; return c; }

    /** getClickEvent() */
    public class_2558 method_10970() { return clickEvent; }

    /** getHoverEvent() */
    public class_2568 method_10969() { return hoverEvent; }

    /** The colour set with withColor, or null (stand-in accessor). */
    public Integer color() { return color; }

    /** The font set with withFont, or null (stand-in accessor). */
    public class_11719 font() { return font; }

    /** isObfuscated() */
    public boolean method_10987() { return obfuscated; }
}
