// Stand-in for the 1.8.9 game's screenshot helper (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.unnamed.Framebuffer;

public class C_51413985 {
    /** The names asked for, in order (the stand-in has no pixels to write). */
    public static final List<String> TAKEN = new ArrayList<>();

    public static void m_82944719(File dir, String name, int w, int h, Framebuffer fb) { TAKEN.add(name); }
}
