// Stand-in for the 1.8.9 game's options (a type the legacy code uses but never names): only the members it reads and writes.
package net.minecraft.client.unnamed;

import net.minecraft.unmapped.C_23708450;

public class GameOptions {
    public boolean f_06955029, f_63869242;
    public int f_33865429;
    public float f_38408446;
    public boolean f_49392766;
    public int f_35709851 = 120;
    public boolean f_76039125 = true;
    public int f_03019041 = 2;
    public boolean f_53941007 = true;
    public boolean f_95039331;
    public int f_27112824 = 2;
    public int saves;

    public final C_23708450 f_15607202 = new C_23708450("key.forward", 17);
    public final C_23708450 f_20678369 = new C_23708450("key.left", 30);
    public final C_23708450 f_46759128 = new C_23708450("key.back", 31);
    public final C_23708450 f_25268871 = new C_23708450("key.right", 32);
    public final C_23708450 f_16700522 = new C_23708450("key.attack", -100);
    public final C_23708450 f_49149367 = new C_23708450("key.use", -99);
    public final C_23708450 f_94470987 = new C_23708450("key.jump", 57);
    public final C_23708450 f_50204069 = new C_23708450("key.sprint", 29);

    /** Writes the options file; the stand-in counts the writes. */
    public void m_18664673() { saves++; }
}
