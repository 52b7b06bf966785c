// Stand-in for the 1.8.9 game's I18n (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import java.util.HashMap;
import java.util.Map;

public class C_38554624 {
    public static final Map<String, String> TRANSLATIONS = new HashMap<>();

    /** The translation of key, or the key itself when none is known. */
    public static String m_54126296(String key, Object... args) { return TRANSLATIONS.getOrDefault(key, key); }
}
