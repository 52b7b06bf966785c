// Stand-in for the 1.8.9 game's player inventory (a type the legacy code uses but never names).
package net.minecraft.client.unnamed;

import net.minecraft.unmapped.C_88708284;

public class PlayerInventory {
    public final C_88708284[] f_52412003 = new C_88708284[4];
    public C_88708284 held;

    public C_88708284 m_27760697() { return held; }
}
