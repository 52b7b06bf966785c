// Stand-in for the 1.8.9 game's armour layer renderer (a mixin target) (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_02954055 {
    /** Whether the worn armour takes the hurt tint; the launcher sets the game's own answer. */
    public boolean tint;

    public boolean m_88635831() { return tint; }
}
