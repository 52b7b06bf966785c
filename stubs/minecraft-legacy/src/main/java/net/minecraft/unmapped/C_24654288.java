// Stand-in for the 1.8.9 game's crosshair hit result (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import net.minecraft.client.unnamed.Vec3;

public class C_24654288 {
    public C_25850426 f_92820457;
    public Vec3 f_94083482;

    public C_24654288(C_25850426 type, Vec3 pos) { f_92820457 = type; f_94083482 = pos; }

    public enum C_25850426 { f_19478796 }
}
