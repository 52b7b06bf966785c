// Stand-in for the host game's net.minecraft.class_2477 (Language): the stand-in has no language files and only
// left-to-right text, so reordering keeps the text as it is.
package net.minecraft;

public class class_2477 {
    private static final class_2477 INSTANCE = new class_2477();

    /** getInstance() */
    public static class_2477 method_10517() { return INSTANCE; }

    /** reorder(StringVisitable) */
    public class_5481 method_30934(class_5348 text) { return class_5481.method_30747(text.getString(), class_2583.field_24360); }
}
