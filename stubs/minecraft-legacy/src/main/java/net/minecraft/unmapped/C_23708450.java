// Stand-in for the 1.8.9 game's key binding (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public class C_23708450 {
    private static final List<C_23708450> ALL = new ArrayList<>();
    public final String name;
    private final int code;
    private boolean pressed;

    public C_23708450(String name, int code) { this.name = name; this.code = code; ALL.add(this); }

    public boolean m_70603120() { return pressed; }

    public int m_31350030() { return code; }

    /** Sets the held state of every binding on this key code. */
    public static void m_57566831(int code, boolean down) {
        for (C_23708450 k : ALL) if (k.code == code) k.pressed = down;
    }
}
