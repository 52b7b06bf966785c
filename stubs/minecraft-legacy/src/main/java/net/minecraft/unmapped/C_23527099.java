// Stand-in for the 1.8.9 game's local client player (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import com.mojang.authlib.GameProfile;

public class C_23527099 extends C_40996800 {
    /** The cape the game itself would give (null: none). */
    public C_22168528 vanillaCape;

    public C_23527099(GameProfile profile) { super(profile); }

    public C_22168528 m_73214921() { return vanillaCape; }
}
