// Stand-in for the host game's net.minecraft.class_304: a named binding to a key, its held state and
// its count of presses not yet taken. Every binding made is kept by name, as the game keeps them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new ConcurrentHashMap<>();

    private final String translationKey;
    private final class_3675.class_306 defaultKey;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        this.category = category;
        KEYS_BY_ID.put(translationKey, this);
    }

    public class_304(String translationKey, int code, class_11900 category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    /** wasPressed(): takes one press not yet taken. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** isPressed() */
    public boolean method_1434() { return pressed; }

    /** setPressed(boolean) */
    public void method_23481(boolean pressed) { this.pressed = pressed; }

    /** getTranslationKey() */
    public String method_1431() { return translationKey; }

    /** getCategory() */
    public class_11900 method_1423() { return category; }

    /** getDefaultKey() */
    public class_3675.class_306 method_1429() { return defaultKey; }

    /** setBoundKey(key) */
    public void method_1422(class_3675.class_306 key) { this.boundKey = key; }

    /** The bound key (what Fabric's KeyBindingHelper.getBoundKeyOf reads). */
    public class_3675.class_306 boundKey() { return boundKey; }

    /** isUnbound() */
    public boolean method_1415() { return boundKey.method_1444() == -1; }

    /** getBoundKeyLocalizedText() */
    public class_2561 method_16007() { return boundKey.method_27445(); }

    /** getBoundKeyTranslationKey() */
    public String method_1428() { return boundKey.method_1441(); }

    /** equals(KeyBinding): bound to the same key. */
    public boolean method_1435(class_304 other) { return boundKey.equals(other.boundKey); }

    /** updateKeysByCode(): the stand-in finds bindings by their bound key each time, so there is nothing to rebuild. */
    public static void method_1426() {
    }

    /** onKeyPressed(key): one press for every binding on that key. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 b : bindingsOn(key)) b.timesPressed++;
    }

    /** setKeyPressed(key, pressed): held state of every binding on that key. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 b : bindingsOn(key)) b.pressed = pressed;
    }

    /** Every binding made so far (the launcher looks them up by translation key). */
    public static Map<String, class_304> byId() { return KEYS_BY_ID; }

    /**
     * Scans all bindings on each call, so a new bound key counts at once; the game reads a
     * key-to-binding map that updateKeysByCode rebuilds.
     */
    private static List<class_304> bindingsOn(class_3675.class_306 key) {
        List<class_304> out = new ArrayList<>();
        for (class_304 b : KEYS_BY_ID.values()) if (b.boundKey.equals(key)) out.add(b);
        return out;
    }

    /** A key binding category (shown as a group in the controls screen). */
    public record class_11900(class_2960 id) {
        /** create(Identifier) */
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }

    /** unpressAll(): releases every binding. */
    public static void method_1437() {
        for (class_304 b : KEYS_BY_ID.values()) {
            b.pressed = false;
            b.timesPressed = 0;
        }
    }
}
