package net.bravovan.velo.client.theme;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.gui.glass.GlassPrefs;

/** Hands out the active {@link Theme}, built from the appearance choices in {@link GlassPrefs}. */
@Environment(EnvType.CLIENT)
public final class ThemeManager {

    private static final int TEXT = 0xFFEDE6E6;
    private static final int SURFACE = 0xC40C0A0A;

    private ThemeManager() {
    }

    /** The theme as the preferences stand now (they re-read their file when it changes). */
    public static Theme active() {
        // A new theme is built on every call, so appearance changes show at once. Only the surface
        // colour passes through the tint.
        return new Theme(TEXT, GlassPrefs.accent(), GlassPrefs.onAccent(), GlassPrefs.tint(SURFACE));
    }
}
