// Stand-in for the host game's net.minecraft.class_1074 (I18n): the stand-in has no language files, so a key
// translates to itself.
package net.minecraft;

public class class_1074 {
    /** translate(key, args) */
    public static String method_4662(String key, Object... args) { return key; }
}
